/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.core.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/** preId runs before postId. */
@Data
public class TaskRelation implements Serializable {
    private Long id;
    private Long preId;
    private Long postId;
    private String createOperator;
    private String updateOperator;
    private Date gmtCreate;
    private Date gmtUpdate;
}
