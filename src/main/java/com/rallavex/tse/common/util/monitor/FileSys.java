package com.rallavex.tse.common.util.monitor;

import lombok.Data;

/**
 * One file store, sizes in bytes.
 */
@Data
public class FileSys {

    private String dirName;

    private String typeName;

    private double total;

    private double free;

    private double used;
}
