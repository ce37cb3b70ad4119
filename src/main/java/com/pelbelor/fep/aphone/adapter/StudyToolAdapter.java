/*
 * Shows a textbook's catalog entries as icon-and-name rows, with one selected row that starts at
 * position 0. The selected row gets a larger icon, larger coloured text and a different background
 * through updateItemStyle. Each row's container holds its holder in its tag and uses this adapter
 * as its click handler. onClick restyles the tapped row at once, asks the old selected row to
 * rebind and reports the entry to the OnCatalogClickListener.
 */
package com.pelbelor.fep.aphone.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

/**
 * 课本目录列表
 *
 */
public class StudyToolAdapter extends RecyclerView.Adapter
        implements View.OnClickListener {

    private final LayoutInflater inflater;
    private Context context;
    private List<CourseCatalogEntity> catalogs;
    private OnCatalogClickListener catalogListener;
    /**
     * Index into catalogs of the highlighted row; 0 highlights the first row before any tap.
     */
    private int selectedPosition = 0;

    public boolean firstBind = true;
    private final int selectedTextColor;
    private int selectedBgColor;
    private int normalTextColor;
    private int normalBgColor;
    /**
     * Holds CommonUtils.dpToPx(context, 1.0F), and icon sizes are multiples of it.
     */
    private int unit;
    private float selectedTextSize = 15;
    private float normalTextSize = 13;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ToolViewHolder) holder, position);
    }

    public StudyToolAdapter(Context context, List<CourseCatalogEntity> list) {
        this.context = context;
        this.catalogs = list;
        inflater = LayoutInflater.from(context);
        selectedTextColor = ContextCompat.getColor(context,R.color.pie_button_programe_practice);
        selectedBgColor = ContextCompat.getColor(context,com.velvalix.booksdk.R.color.white);
        normalTextColor = ContextCompat.getColor(context,R.color.study_color_tv_black);
        normalBgColor = ContextCompat.getColor(context,R.color.study_color_item_greg);

        unit = CommonUtils.dpToPx(context,1.0F);
    }

    public void setCatalogClickListener(OnCatalogClickListener listener) {
        this.catalogListener = listener;
    }

    public StudyToolAdapter.ToolViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.study_tool_icon_item, parent, false);
        StudyToolAdapter.ToolViewHolder viewHolder = new StudyToolAdapter.ToolViewHolder(itemView);
        return viewHolder;
    }

    public void bindItem(StudyToolAdapter.ToolViewHolder viewHolder,  int position) {
        //设置当前位置选中
        viewHolder.container.setTag(viewHolder);
        // The holder stored in the container's tag just above lets onClick get back to the holder
        // from the clicked view.
        viewHolder.container.setOnClickListener(this);
        if(firstBind){
            updateItemStyle(viewHolder,true);
            firstBind = false;
        }else
            updateItemStyle(viewHolder,firstBind);

        // This call sets the row's final style, so only the row at selectedPosition looks selected
        // after a rebind.
        updateItemStyle(viewHolder, selectedPosition == position);

        // getItemCount returns 0 for a null list, so this line runs only when a list is present.
        final CourseCatalogEntity catalog = catalogs.get(position);
        viewHolder.name.setText(catalog.catalog_zh_text);
        viewHolder.icon.setImageURI(ImageLoader.toUri(catalog.image_url));
    }


    @Override
    public int getItemCount() {
        return catalogs == null ? 0 : catalogs.size();
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() != null) {
            StudyToolAdapter.ToolViewHolder viewHolder = (StudyToolAdapter.ToolViewHolder)view.getTag();
            // Layout position of the tapped row, compared with the stored selection.
            int position = viewHolder.getLayoutPosition();
            //记录刷新选中状态
            if(position != selectedPosition){
                updateItemStyle(viewHolder, true);
                // notifyItemChanged only schedules the rebind. selectedPosition gets its new value
                // below before that rebind runs, so the old row binds as unselected.
                notifyItemChanged(selectedPosition);
                if (catalogListener != null) {
                    catalogListener.onCatalogClick(catalogs.get(position), position);
                }
            }
            selectedPosition = position;
        }
    }

    /**
     * 更改item选中状态
     * @param selected 当前item选中状态
     */
    private void updateItemStyle(ToolViewHolder viewHolder, boolean selected) {
        if (selected) {
            viewHolder.name.setTextSize(selectedTextSize);
            viewHolder.name.setTextColor(selectedTextColor);

            ViewGroup.LayoutParams layoutParams = viewHolder.icon.getLayoutParams();
            // The icon is 45 units square when selected and 40 otherwise; with a unit of 3 that is
            // 135 and 120 pixels.
            layoutParams.height = 45 * unit;
            layoutParams.width = 45 * unit;

            viewHolder.container.setBackgroundColor(selectedBgColor);
        } else {
            viewHolder.name.setTextSize(normalTextSize);
            viewHolder.name.setTextColor(normalTextColor);

            ViewGroup.LayoutParams layoutParams = viewHolder.icon.getLayoutParams();
            layoutParams.height = 40 * unit;
            layoutParams.width = 40 * unit;

            viewHolder.container.setBackgroundColor(normalBgColor);
        }
    }

    /**
     * 目录项目点击监听器
     */
    public interface OnCatalogClickListener {
        /**
         * Called with the tapped entry and its position, and only when the selection changes.
         */
        public void onCatalogClick(CourseCatalogEntity entity, int position);
    }

    static class ToolViewHolder extends RecyclerView.ViewHolder {
        View container;
        @ViewInject(R.id.iv_icon)
        SimpleDraweeView icon;
        @ViewInject(R.id.tv_name)
        TextView name;
        public ToolViewHolder(View itemView) {
            super(itemView);
            // The whole row view is the click target and carries the styled background.
            this.container = itemView;
            ViewUtils.inject(this, itemView);
        }
    }
}
