/*
 * Base adapter for ListView-style widgets that keeps a list of items plus one selected position,
 * and leaves the layout, holder creation and binding to subclasses. getView inflates getLayoutId()
 * only when it gets no recycled view, stores the holder from createViewHolder in the view's tag,
 * then calls bindItem and applies the selected state. Each mutator changes items and then calls
 * notifyDataSetChanged so the attached list redraws.
 */
package com.pelbelor.fep.aphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T, VH extends BaseListAdapter.ItemViewHolder> extends BaseAdapter {
    protected Context context;

    /**
     * 列表项目的数据容器
     */
    protected List<T> items;

    /**
     * 布局inflater
     */
    protected LayoutInflater inflater;

    /**
     * 被选中项目的位置
     */
    protected int selectedPosition = -1;

    public BaseListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = new ArrayList<>();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * A null argument is ignored and the current list stays. Otherwise the caller's list object
     * itself becomes the backing list, so changes made through the adapter also show in it.
     */
    public void setItems(List<T> items) {
        if (items != null) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    public void addItem(T item) {
        if (item != null) {
            if (this.items == null)
                this.items = new ArrayList<>();
            this.items.add(item);
            notifyDataSetChanged();
        }
    }

    /**
     * With reset true and a null item, the list is simply emptied. In every case the list is
     * refreshed.
     */
    public void addItemWithReset(T item, boolean reset) {
        if (reset)
            items.clear();
        if (item != null)
            items.add(item);
        notifyDataSetChanged();
    }

    public void addItemsWithReset(List<T> items, boolean reset) {
        if (reset)
            this.items.clear();
        if (items != null)
            this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Inserts at index 0, so the newest item appears first.
     */
    public void prependItemWithReset(T item, boolean reset) {
        if (reset)
            items.clear();
        if (item != null)
            items.add(0, item);
        notifyDataSetChanged();
    }

    public void prependItemsWithReset(List<T> items, boolean reset) {
        if (reset)
            this.items.clear();
        if (items != null)
            this.items.addAll(0, items);
        notifyDataSetChanged();
    }

    /**
     * Positions at or past the end are ignored, and no refresh is sent.
     */
    public void removeItem(int position) {
        if (this.items != null && this.items.size() > position) {
            this.items.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Holder base that holds nothing; subclasses add their own view fields.
     */
    public static class ItemViewHolder {
        public ItemViewHolder(View view) {
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * A selectedPosition of -1 means nothing is selected, and this then returns null.
     */
    public T getSelectedItem() {
        return selectedPosition == -1 ? null : items.get(selectedPosition);
    }

    public void setSelectedPosition(int position) {
        if (position != selectedPosition) {
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item when the list shifts.
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        VH viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(getLayoutId(), parent, false);
            viewHolder = createViewHolder(convertView);
            // The tag carries the holder, so a recycled view can reuse the holder built by
            // createViewHolder.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (VH) convertView.getTag();
        }

        // A position past the end of items skips binding and leaves the recycled view's old
        // content.
        if (position < items.size()) {
            bindItem(viewHolder, items.get(position), position, parent);
        }

        // Set on every call, because a recycled view may still carry the selected state of the row
        // it showed before.
        if (position == selectedPosition)
            convertView.setSelected(true);
        else
            convertView.setSelected(false);

        return convertView;
    }

    public abstract int getLayoutId();
    public abstract VH createViewHolder(View convertView);
    public abstract void bindItem(VH vh, T entity, int position, View convertView);
}
