// Small replacement of SmartRefreshLayout 1.x RefreshLayout: the layout handed to the refresh/load-more listeners.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
}
