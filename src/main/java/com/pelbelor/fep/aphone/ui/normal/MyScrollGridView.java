/*
 * GridView that reports the full height of all its rows, for use inside a scrolling parent. It can
 * show header views at the top, each filling a whole row. setAdapter wraps the given adapter in
 * HeaderAdapter when headers exist. HeaderAdapter adds one row of cells for each header: the first
 * cell holds the header inside a FullWidthCell sized to the grid's width, and the other cells are
 * invisible blanks of matching height.
 */
package com.pelbelor.fep.aphone.ui.normal;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 放在 ScrollView 里的 GridView：高度撑开到全部条目，可在顶部加占满整行的头部
 */
public class MyScrollGridView extends GridView {
    private final List<View> headerViews = new ArrayList<>();

    public MyScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec with a huge size makes GridView measure every row and report their total
        // height. Shifting right by 2 keeps the size inside the bits a MeasureSpec reserves for
        // size, since the top two bits hold the mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    /** 在 setAdapter 之前调用 */
    public void addHeaderView(View header) {
        // setAdapter chooses whether to wrap based on whether this list is empty at that moment.
        headerViews.add(header);
    }

    public View getHeaderView(int index) {
        return headerViews.get(index);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // With no headers the adapter is used unchanged.
        super.setAdapter(headerViews.isEmpty() ? adapter : new HeaderAdapter(adapter));
    }

    private int columns() {
        // Clamped to at least 1 so the header cell arithmetic never divides by zero or a negative
        // count.
        return Math.max(getNumColumns(), 1);
    }

    /** 每个头部占一整行：第一格放头部（按整行宽度测量），其余格是同高的空白 */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            // Passes the inner adapter's change and invalidation events on, so the grid refreshes
            // when the wrapped data changes.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int headerCells() {
            // Each header takes a full row of cells. With 2 headers and 3 columns this is 6, so
            // position 6 maps to inner item 0.
            return headerViews.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // Two extra view types are added, one for header cells and one for blank filler cells.
            // They are numbered after the inner adapter's own types.
            return adapter.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerCells()) {
                // The first column of a header row uses type N and the rest use N+1, where N is
                // the inner type count. Both stay below getViewTypeCount.
                return position % columns() == 0 ? adapter.getViewTypeCount() : adapter.getViewTypeCount() + 1;
            }
            return adapter.getItemViewType(position - headerCells());
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows can never be clicked or selected.
            return position >= headerCells() && adapter.isEnabled(position - headerCells());
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return adapter.getView(position - headerCells(), convertView, parent);
            }
            // With 3 columns, position 4 is in header row 1 at column 1, so it becomes a blank.
            final View header = headerViews.get(position / columns());
            if (position % columns() == 0) {
                // A new cell is built on every call and convertView is ignored for headers. The
                // header is detached first because a view can have only one parent.
                FullWidthCell cell = new FullWidthCell(getContext());
                if (header.getParent() != null) {
                    ((ViewGroup) header.getParent()).removeView(header);
                }
                cell.addView(header);
                return cell;
            }
            View blank = new View(getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Blanks copy the header's measured height, or 0 when it is gone, so the whole
                    // header row has one height.
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                            header.getVisibility() == GONE ? 0 : header.getMeasuredHeight());
                }
            };
            blank.setVisibility(INVISIBLE);
            return blank;
        }
    }

    private class FullWidthCell extends FrameLayout {
        FullWidthCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measured with the grid's full inner width, so the header spans the whole row even
            // though it sits in the first column's cell.
            int width = MyScrollGridView.this.getMeasuredWidth() - MyScrollGridView.this.getPaddingLeft()
                    - MyScrollGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }
}
