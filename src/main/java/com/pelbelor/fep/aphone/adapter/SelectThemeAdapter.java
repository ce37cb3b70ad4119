/*
 * Shows theme entries where any number of positions can be toggled on; a selected row shows its
 * check icon and an orange name. Selection is kept by position in a SparseIntArray. bindItem reads
 * it back, and toggleSelection changes it and rebinds just that row.
 */
package com.pelbelor.fep.aphone.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.ui.ScaleDraweeView;
import com.pelbelor.gjyy.aphone.R;

public class SelectThemeAdapter extends BaseRecyclerAdapter<Object, SelectThemeAdapter.ThemeViewHolder> {
    private final int selectedColor;
    private final int normalColor;
    /**
     * A position is selected when it is a key here. The stored value equals the key and -1 is the
     * missing-key marker, so position 0 stored with value 0 still counts as selected.
     */
    private SparseIntArray selectedPositions;
    private int lastClickedPosition = -1;

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.select_theme_item, parent, false);
        ThemeViewHolder viewHolder = new ThemeViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void bindItem(ThemeViewHolder viewHolder, Object entity, int position) {
        // Every row shows the same resource icon; the entity is not read.
        viewHolder.icon.setImageURI(ImageLoader.getResourceUri(R.drawable.me_main_gold_store));
        boolean selected = selectedPositions.get(position, -1) != -1;
        updateSelectionState(viewHolder, selected);
    }

    public SelectThemeAdapter(Context context) {
        super(context);
        selectedColor = ContextCompat.getColor(context, R.color.common_txt_orange);
        normalColor = ContextCompat.getColor(context, R.color.common_txt_black);
        selectedPositions = new SparseIntArray();
    }

    public void toggleSelection(int position) {
        lastClickedPosition = position;
        // For example, the first call for position 3 stores 3 to 3, and a second call removes it.
        if (selectedPositions.get(position, -1) == -1) {
            selectedPositions.put(position, position);
        } else {
            selectedPositions.delete(position);
        }

        // Only the toggled row is rebound, and bindItem then re-reads selectedPositions.
        notifyItemChanged(position);
    }

    /**
     * Returns the live array, so callers see later toggles.
     */
    public SparseIntArray getSelectedPositions() {
        return selectedPositions;
    }

    private void updateSelectionState(ThemeViewHolder viewHolder, boolean selected) {
        if (selected) {
            viewHolder.selectIcon.setVisibility(View.VISIBLE);
            viewHolder.name.setTextColor(selectedColor);
        } else {
            // INVISIBLE keeps the icon's space, so the row layout does not shift on toggle.
            viewHolder.selectIcon.setVisibility(View.INVISIBLE);
            viewHolder.name.setTextColor(normalColor);
        }
    }


    static class ThemeViewHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.tv_icon)
        ScaleDraweeView icon;
        @ViewInject(R.id.tv_name)
        TextView name;
        @ViewInject(R.id.iv_select)
        ImageView selectIcon;
        public ThemeViewHolder(View itemView) {
            super(itemView);
            ViewUtils.inject(this, itemView);
        }
    }
}
