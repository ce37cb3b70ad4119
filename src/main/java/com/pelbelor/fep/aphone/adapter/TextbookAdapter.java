/*
 * Grid adapter of textbook-type buttons with one selection that can be toggled, built from whole
 * BookGradeVolumeEntity items. A bind shows book_type_name, highlights the selected position, and
 * sets a click that flips the selection, notifies the listener and redraws. On refresh a list of
 * at most one item hides the grid and header; with more items they are shown only while something
 * is selected.
 */
package com.pelbelor.fep.aphone.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.velvalix.booksdk.R;
import com.pelbelor.fep.aphone.entity.BookGradeVolumeEntity;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.MyScrollGridView;

public class TextbookAdapter extends BaseListAdapter {

	private final MyScrollGridView gridView;
	private BookTypeSelectListener listener;

	/**
	 * Selected buttons use white text on the yellow gradient; unselected ones use black text on
	 * white.
	 */
	private final int selectedTextColor;
	private final int normalTextColor;

	public TextbookAdapter(Context context, MyScrollGridView gridView) {
		super(context);
		selectedTextColor = ContextCompat.getColor(context, R.color.white);
		normalTextColor = ContextCompat.getColor(context, com.pelbelor.gjyy.aphone.R.color.study_color_tv_black);
		this.gridView = gridView;
	}

	public void setListener(BookTypeSelectListener listener) {

		this.listener = listener;
	}

	/**
	 * Each bind sets a new click handler holding this row's position. Example: with nothing
	 * selected, tapping 1 selects 1; tapping 1 again sets -1, and the listener gets each value.
	 */
	public void bindItem(final ButtonViewHolder holder, BookGradeVolumeEntity itemData, final int position, View view) {
		holder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (selectedPosition == position) {
					selectedPosition = -1;
				} else {
					selectedPosition = position;
				}
				if (listener != null) {
					listener.onSelected(selectedPosition);
				}
				notifyDataSetChanged();
			}
		});
		if (selectedPosition != -1 && position == selectedPosition) {
			holder.button.setBackgroundResource(com.pelbelor.gjyy.aphone.R.drawable.btn_gradient_yellow);
			holder.button.setTextColor(selectedTextColor);
		} else {
			holder.button.setBackgroundResource(com.pelbelor.gjyy.aphone.R.drawable.btn_white);
			holder.button.setTextColor(normalTextColor);
		}
		holder.button.setText(itemData.book_type_name);
	}

	@Override
	public int getLayoutId() {
		return com.pelbelor.gjyy.aphone.R.layout.choose_book_item;
	}

	@Override
	public ItemViewHolder createViewHolder(View convertView) {
		return createHolder(convertView);
	}

	@Override
	public void bindItem(ItemViewHolder holder, Object itemData, int position, View view) {
		// Items must be BookGradeVolumeEntity, or the cast throws.
		bindItem((ButtonViewHolder) holder, (BookGradeVolumeEntity) itemData, position, view);
	}

	public ButtonViewHolder createHolder(View convertView) {

		return new ButtonViewHolder(convertView);
	}

	static class ButtonViewHolder extends ItemViewHolder {

		@ViewInject(com.pelbelor.gjyy.aphone.R.id.btn_grade)
		Button button;

		public ButtonViewHolder(View convertView) {
			super(convertView);
			ViewUtils.inject(this, convertView);
		}
	}

	public interface BookTypeSelectListener {
		void onSelected(int position);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// A list of zero or one item hides both views; with exactly one, position 0 is selected
		// through setSelectedPosition.
		if (getItems().size() <= 1) {
			gridView.getHeaderView(0).setVisibility(View.GONE);
			gridView.setVisibility(View.GONE);
			if (getItems().size() == 1) {
				setSelectedPosition(0);
			}
		} else {
			// With several items and no selection, visibility is left as it was, so views hidden
			// earlier stay hidden.
			if (selectedPosition != -1) {
				gridView.getHeaderView(0).setVisibility(View.VISIBLE);
				gridView.setVisibility(View.VISIBLE);
			}
		}
	}
}
