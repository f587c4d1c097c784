/*
 * String key names for period-dependency data; PeriodDependencyManager reads PROCESS_INSTANCE_ID
 * from each upstream param object to keep one object per process instance when merging.
 */
package com.rallavex.tse.core.service.plugin.perioddependency;

public class PeriodParamConstant {
    public static final String PERIOD_DEPENDENCY = "periodDependency";


    public static final String EFFECTIVE_PERIODS = "effectivePeriods";

    public static final String PROCESS_INSTANCE_ID = "processInstanceId";

    public static final String PERIODS_PARAMS = "periodParams";

    public static final String PERIODS = "periods";

    public static final String PERIOD_TYPE = "periodType";

    public static final String PERIOD_DEPENDENCY_CONFIG = "config";
}
