// Small replacement of SmartRefreshLayout 1.x OnLoadmoreListener: called when the content is pulled up (or, with
// auto load-more, scrolled to its end) to load more.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadmoreListener {
    void onLoadmore(RefreshLayout refreshLayout);
}
