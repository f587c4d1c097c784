/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** One page of a query: current starts at 1. */
@Data
public class Page<T> implements Serializable {
    private long current = 1;
    private long size = 10;
    private long total;
    private List<T> records = new ArrayList<>();
}
