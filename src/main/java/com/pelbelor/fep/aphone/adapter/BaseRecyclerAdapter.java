/*
 * RecyclerView adapter base that holds the item list and calls notifyDataSetChanged after every
 * change, leaving holder creation and per-item binding to subclasses. onBindViewHolder gives each
 * row a click listener that reports the bound position and holder to the listener set with
 * setOnItemClickListener. It then hands the item to bindItem.
 */
package com.pelbelor.fep.aphone.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView基类适配器，封装数据的设置与添加，便于一般性处理
 */
public abstract class BaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    
    protected List<T> items;
    protected LayoutInflater inflater;
    protected Context context;
    
    public BaseRecyclerAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }
    
    /**
     * 设定新的数据列，刷新列表（完全重置）
     * 
     * @param items 数据对象列表
     */
    public void setItems(List<T> items) {
        // Null is accepted here, and getItemCount then reports 0.
        this.items = items;
        notifyDataSetChanged();
    }
    
    /**
     * 设定新的数据列表，或者插入到现有列表的前面（部分更新）
     * 
     * @param items 数据对象列表
     * @param replace 是否替换原有列表
     */
    public void setOrPrependItems(List<T> items, boolean replace) {
        // With replace true the caller's list object becomes the backing list. With replace false
        // and no list held, nothing is added, but the view is still refreshed.
        if (replace) {
            this.items = items;
        } else if (this.items != null) {
            this.items.addAll(0, items);
        }
        notifyDataSetChanged();
    }
    
    /**
     * 追加数据列表，或者覆盖现有列表（部分更新）
     * 
     * @param items 数据对象列表
     * @param replace 是否替换原有列表
     */
    public void appendItems(List<T> items, boolean replace) {
        if (replace) {
            this.items = items;
        } else if(this.items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }
    
    /**
     * 增加单条数据
     * 
     * @param item 数据对象
     */
    public void addItem(T item) {
        items.add(item);
        notifyDataSetChanged();
    }
    
    /**
     * 数据项目点击监听器接口
     * 
     * @param <VH> 视图持有者
     */
    public interface OnItemClickListener<VH extends RecyclerView.ViewHolder> {
        void onItemClick(int position, VH vh);
    }
    
    /**
     * Raw type, so any listener is accepted and is called with this adapter's holder type.
     */
    private OnItemClickListener onItemClickListener;
    
    /**
     * 设置数据项目点击监听器
     * 
     * @param listener 监听器
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }
    
    @Override
    public void onBindViewHolder(VH holder, int position) {
        // 响应条目点击事件
        holder.itemView.setTag(holder.getLayoutPosition());
        // Each bind replaces the row's previous listener. The position passed on click is the
        // value captured at bind time, so it matches the row only until the row is rebound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onItemClickListener != null) {
                    onItemClickListener.onItemClick(position, holder);
                }
            }
        });
        
        // Positions past the end of items still call bindItem, with a null item, so subclasses can
        // receive null there.
        if (position < items.size())
            bindItem(holder, items.get(position), position);
        else {
            bindItem(holder, null, position);
        }
    }
    
    @Override
    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void bindItem(VH holder, T item, int position);

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items == null ? 0 : items.size();
    }
    
    public T getItem(int position) {
        return items.get(position);
    }
}
