/*
 * Dialog that lists unit catalogs and marks the selected one; picking a different unit saves it
 * and asks the app to navigate there. newInstance packs the list and the last id into arguments,
 * and onCreate unpacks them, with -1 meaning none. onCreateDialog builds the dialog once, injects
 * views, fills the list and wires the close button and row clicks. selectedCatalogId is shared by
 * the click handler and by the adapter, which may set it while drawing.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.event.NavigateEvent;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseDialogFragment;

public class WordUnitListDialog extends BaseDialogFragment {
	public static final String KEY_CATALOG_LIST = "KEY_CATALOG_LIST";
	public static final String KEY_LAST_SELECTED_CATALOG_ID = "KEY_LAST_SELECTED_CATALOG_ID";

	@ViewInject(R.id.iv_close)
	private ImageView closeButton;

	@ViewInject(R.id.lv_unit)
	private ListView listView;

	private Dialog dialog;

	private List<CourseCatalogEntity> catalogs;
	/**
	 * -1 means no unit has been chosen yet; the adapter then picks the first catalog.
	 */
	private int selectedCatalogId;

	public static WordUnitListDialog newInstance(ArrayList<CourseCatalogEntity> catalogEntities, int last_catalog_id) {
		WordUnitListDialog dialog = new WordUnitListDialog();
		Bundle bundle = new Bundle();
		bundle.putSerializable(KEY_CATALOG_LIST, catalogEntities);
		bundle.putInt(KEY_LAST_SELECTED_CATALOG_ID, last_catalog_id);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			// Without arguments, an empty list and -1 are used, so the list is simply empty.
			catalogs = (ArrayList<CourseCatalogEntity>) getArguments().getSerializable(KEY_CATALOG_LIST);
			selectedCatalogId = getArguments().getInt(KEY_LAST_SELECTED_CATALOG_ID, -1);
		} else {
			catalogs = new ArrayList<>();
			selectedCatalogId = -1;
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (dialog == null) {
			dialog = new Dialog(getActivity(), R.style.dim_dialog);
			dialog.setContentView(R.layout.dialog_word_unit_list);
			// Touching outside also closes the dialog and posts no event.
			dialog.setCanceledOnTouchOutside(true);
			Window window = dialog.getWindow();
			if (window != null) {
				window.setGravity(Gravity.CENTER);
				window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

				ViewUtils.inject(this, window.getDecorView());
				initComponentValue();
				initComponentEvent();
			}
		}
		return dialog;
	}

	@Override
	public void initComponentValue() {
		UnitAdapter adapter = new UnitAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	public void initComponentEvent() {
		closeButton.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Only a change of unit posts NavigateEvent(0, id) on the default EventBus and
				// saves the id under KEY_LAST_SELECTED_UNIT. Tapping the marked unit just closes
				// the dialog.
				if (selectedCatalogId != catalogs.get(i).catalog_id) {
					selectedCatalogId = catalogs.get(i).catalog_id;
					de.greenrobot.event.EventBus.getDefault().post(new NavigateEvent(0, selectedCatalogId));
					AppPrefKeys.put(getContext(), "KEY_LAST_SELECTED_UNIT", selectedCatalogId);
				}
				dismiss();
			}
		});
	}

	@Override
	public void showDialog(FragmentActivity activity) {
		super.showDialog(activity);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_close:
				dismiss();
				break;
		}
	}


	private class UnitAdapter extends BaseAdapter {

		@Override
		public Object getItem(int i) {
			return getCatalog(i);
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return catalogs == null ? 0 : catalogs.size();
		}

		public CourseCatalogEntity getCatalog(int position) {
			// Returns null instead of throwing for a null list, an empty list or a position past
			// the end; getView then leaves that row unfilled.
			return (catalogs == null || catalogs.isEmpty() || position >= getCount()) ? null : catalogs.get(position);
		}

		@Override
		public long getItemId(int i) {
			// The item id is the catalog id, or 0 when there is no entry at i.
			return (catalogs == null || catalogs.isEmpty() || i >= getCount()) ? 0 : catalogs.get(i).catalog_id;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			CourseCatalogEntity entity = getCatalog(i);
			UnitItemHolder holder;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.word_unit_lv_item, viewGroup, false);
				holder = new UnitItemHolder(view);
				view.setTag(holder);
			} else {
				holder = (UnitItemHolder) view.getTag();
			}
			if (entity != null) {
				// Drawing any row while nothing is selected selects the first catalog, so it gets
				// the mark. For example, with ids 5, 8 and 9 and a start value of -1, unit 5 is
				// marked; a later tap on 5 then counts as no change and posts nothing.
				if (selectedCatalogId == -1) {
					selectedCatalogId = catalogs.get(0).catalog_id;
				}
				holder.titleView.setText(entity.catalog_en_text);
				// Set in both directions so a recycled row does not keep an old mark.
				holder.selectedIcon.setVisibility(entity.catalog_id == selectedCatalogId ? View.VISIBLE : View.GONE);
			}
			return view;
		}

		private class UnitItemHolder {
			@ViewInject(R.id.tv_title)
			private TextView titleView;

			@ViewInject(R.id.iv_selected)
			private ImageView selectedIcon;

			/**
			 * Injects the row's views once, when the holder is made for a newly inflated row.
			 */
			public UnitItemHolder(View itemView) {
				ViewUtils.inject(this, itemView);
			}
		}
	}

}
