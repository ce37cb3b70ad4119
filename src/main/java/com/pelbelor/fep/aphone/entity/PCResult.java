/*
 * Root of an evaluation result: a version string and the list of evaluated lines.
 */
package com.pelbelor.fep.aphone.entity;

import java.util.List;

public class PCResult {
    public String version;
    public List<PCLine> lines;
}
