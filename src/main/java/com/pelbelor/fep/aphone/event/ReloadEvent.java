package com.pelbelor.fep.aphone.event;

/**
 * 重新加载页面内容
 */
public class ReloadEvent {
}
