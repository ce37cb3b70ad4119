// Small replacement of zhy flowlayout-lib's TagFlowLayout: a FlowLayout of tags from a TagAdapter; a click on a tag
// asks the OnTagClickListener first and, when it answers true, toggles the tag's selection (at most
// setMaxSelectCount tags; with 1 the new tag replaces the old one).
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Wraps each adapter view in a TagView and marks the adapter's pre-checked positions; when a
 * click's listener answers true, it toggles that tag within setMaxSelectCount (0 or less: no
 * limit; 1: the new tag replaces the old). Unlike the library, it reads no layout attributes such
 * as max_select, so the limit comes only from setMaxSelectCount.
 */
public class TagFlowLayout extends FlowLayout {
    private TagAdapter tagAdapter;
    private OnTagClickListener onTagClickListener;
    private int maxSelectCount = -1;
    private final Set<Integer> selected = new HashSet<>();

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(TagAdapter adapter) {
        this.tagAdapter = adapter;
        adapter.setLayout(this);
        selected.clear();
        changeAdapter();
    }

    public TagAdapter getAdapter() {
        return tagAdapter;
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.onTagClickListener = listener;
    }

    public void setMaxSelectCount(int count) {
        this.maxSelectCount = count;
    }

    public Set<Integer> getSelectedList() {
        return new HashSet<>(selected);
    }

    @SuppressWarnings("unchecked")
    void changeAdapter() {
        removeAllViews();
        selected.clear();
        Set<Integer> preChecked = tagAdapter.getPreCheckedList();
        for (int i = 0; i < tagAdapter.getCount(); i++) {
            final TagView tagView = new TagView(getContext());
            View view = tagAdapter.getView(this, i, tagAdapter.getItem(i));
            view.setDuplicateParentStateEnabled(true);
            tagView.setLayoutParams(view.getLayoutParams() != null ? generateLayoutParams(view.getLayoutParams())
                    : generateDefaultLayoutParams());
            tagView.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(tagView);
            if (preChecked.contains(i)) {
                setChecked(i, tagView, true);
            }
            final int position = i;
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTagClickListener == null || onTagClickListener.onTagClick(tagView, position, TagFlowLayout.this)) {
                        toggle(position, tagView);
                    }
                }
            });
        }
    }

    private void toggle(int position, TagView tagView) {
        if (selected.contains(position)) {
            setChecked(position, tagView, false);
        } else if (maxSelectCount == 1 && selected.size() == 1) {
            int old = selected.iterator().next();
            setChecked(old, (TagView) getChildAt(old), false);
            setChecked(position, tagView, true);
        } else if (maxSelectCount <= 0 || selected.size() < maxSelectCount) {
            setChecked(position, tagView, true);
        }
    }

    @SuppressWarnings("unchecked")
    private void setChecked(int position, TagView tagView, boolean checked) {
        tagView.setSelected(checked);
        if (checked) {
            selected.add(position);
            tagAdapter.onSelected(position, tagView.getTagView());
        } else {
            selected.remove(position);
            tagAdapter.unSelected(position, tagView.getTagView());
        }
    }

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }
}
