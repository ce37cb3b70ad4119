/*
 * Parsed question body: one trunk plus lists of arrows and targets, built from the content JSON of
 * QInfoEntity.
 */
package com.pelbelor.fep.aphone.entity.question;

import java.io.Serializable;
import java.util.List;

public class QDetailEntity implements Serializable
{
    public QTrunkEntity trunk;
    public List<QArrowEntity> arrows;
    public List<QTargetEntity> targets;
}
