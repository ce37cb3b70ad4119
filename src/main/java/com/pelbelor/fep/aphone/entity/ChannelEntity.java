package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * 渠道列表（Channel.GetChannel）的一项
 */
public class ChannelEntity implements Serializable {
}
