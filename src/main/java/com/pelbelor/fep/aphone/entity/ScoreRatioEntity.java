/*
 * Score ratio rule keyed by key_name: a type, a min to max value range, a remark and a module id.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

public class ScoreRatioEntity implements Serializable {
    private static final long serialVersionUID = 1985262834672542717L;
    public String key_name;
    public int type;
    public int max_value;
    public int min_value;
    public String remark;
    public int module_id;
}
