/*
 * A serializable Lombok bean pairing a list of period strings with one period type; @Data
 * generates its getters, setters, equals and hashCode.
 */
package com.rallavex.tse.core.service.plugin.perioddependency;

import com.rallavex.tse.common.service.facade.dto.PluginConfigDTO;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class ProcessPeriodParam implements Serializable {

    private static final long serialVersionUID = -4280950808329099113L;
    private List<String> periods;


    private PluginConfigDTO.PeriodType periodType;

}
