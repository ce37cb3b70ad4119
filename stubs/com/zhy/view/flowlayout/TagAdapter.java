// Small replacement of zhy flowlayout-lib's TagAdapter: supplies one view per tag to a TagFlowLayout, is told when
// a tag is selected or unselected, and holds the tags to show as selected.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TagAdapter<T> {
    private final List<T> data;
    private final Set<Integer> preSelected = new HashSet<>();
    private TagFlowLayout layout;

    public TagAdapter(List<T> data) {
        this.data = data;
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    public void onSelected(int position, View view) {
    }

    public void unSelected(int position, View view) {
    }

    public void setSelectedList(Set<Integer> set) {
        preSelected.clear();
        if (set != null) {
            preSelected.addAll(set);
        }
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        if (layout != null) {
            layout.changeAdapter();
        }
    }

    int getCount() {
        return data == null ? 0 : data.size();
    }

    T getItem(int position) {
        return data.get(position);
    }

    Set<Integer> getPreCheckedList() {
        return preSelected;
    }

    void setLayout(TagFlowLayout layout) {
        this.layout = layout;
    }
}
