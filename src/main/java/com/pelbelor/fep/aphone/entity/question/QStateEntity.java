/*
 * Question state: last-item flag, schema mode and a parent id defaulting to "-1".
 */
package com.pelbelor.fep.aphone.entity.question;

import java.io.Serializable;

public class QStateEntity implements Serializable
{
    public boolean isLast;
    public QSchema questionSchema;
    public String parentId ="-1";
}
