/*
 * Serializable holder for the outcome of period-dependency filtering, with Lombok @Data generating
 * accessors, equals, hashCode and toString. The interceptor discards a run when
 * effectivePeriodDate is empty, and copies periodTaskParam into the context's custom params.
 */
package com.rallavex.tse.core.service.plugin.perioddependency;

import com.rallavex.tse.common.service.facade.dto.PluginConfigDTO;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class PeriodDependencyCheckResult implements Serializable {
    /**
     * A fixed serialVersionUID keeps the serialized form compatible across rebuilds of this class.
     */
    private static final long serialVersionUID = -4877412206652245204L;


    /**
     * prs 配置的周期依赖类型
     */
    private PluginConfigDTO.PeriodType periodType;
    /**
     * prs 配置的所有处理周期日期
     */
    private List<Date>  periodDateParams;
    /**
     * 周期任务依赖的上游任务
     */
    private List<Long>  parentTaskIds;
    /**
     * 上游任务pds实例 周期字段信息
     */
    private Map<Long, List<String>> parentPeriodInfo;
    /**
     * 所有处理周期日期数据
     */
    private PeriodTaskParam periodTaskParam;
    /**
     * 生效的处理周期
     */
    private List<Date>  effectivePeriodDate;
    /**
     * 周期依赖错误信息
     */
    private StringBuilder msg;


}
