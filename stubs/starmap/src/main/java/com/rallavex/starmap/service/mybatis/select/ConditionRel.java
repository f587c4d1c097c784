/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.mybatis.select;

public enum ConditionRel {
    EQ, IN, LIKE, LTE, GTE
}
