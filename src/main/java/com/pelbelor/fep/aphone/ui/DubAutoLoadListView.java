/*
 * A PullableListView that recolors its inherited load-more footer and footer text from app color
 * resources in every constructor, and reports that it cannot auto-load.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.refresh.autoload.PullableListView;

public class DubAutoLoadListView extends PullableListView {

    public DubAutoLoadListView(Context context) {
        super(context);
        applyColors(context);
    }

    public DubAutoLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColors(context);
    }

    public DubAutoLoadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyColors(context);
    }

    private void applyColors(Context context) {
        loadMoreView.setBackgroundColor(context.getResources().getColor(R.color.question_gray_bg));
        loadMoreTextView.setTextColor(context.getResources().getColor(R.color.black));
    }

    /**
     * Returns false unconditionally, replacing whatever the parent would decide.
     */
    @Override
    public boolean canAutoLoad() {
        return false;
    }
}
