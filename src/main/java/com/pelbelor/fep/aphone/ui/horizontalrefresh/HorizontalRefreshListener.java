/*
 * Callbacks from HorizontalRefreshLayout when a pull past a header is released, one for each side.
 */
package com.pelbelor.fep.aphone.ui.horizontalrefresh;

/**
 * 横向拉到头松手后触发
 */
public interface HorizontalRefreshListener {
    void onLeftRefreshing();

    void onRightRefreshing();
}
