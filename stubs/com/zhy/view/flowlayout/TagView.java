// Small replacement of zhy flowlayout-lib's TagView: the frame TagFlowLayout puts around each tag's own view;
// its selected state is the tag's checked state.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Unlike zhy's TagView, which implements Checkable, this stub has no setChecked or isChecked.
 */
public class TagView extends FrameLayout {

    public TagView(Context context) {
        super(context);
    }

    public View getTagView() {
        return getChildAt(0);
    }
}
