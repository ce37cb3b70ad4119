/*
 * Counters for collected and error questions.
 */
package com.pelbelor.fep.aphone.entity.question;

import java.io.Serializable;

public class QCollectionCountEntity implements Serializable
{
    public int collection_count;
    public int error_count;
}
