/*
 * Full-screen list of a course's catalog entries that marks the entry whose id matches the id
 * passed in. The arguments carry the course and that id, and onCreate reads them back.
 * onCreateDialog builds and caches the dialog once, injects views, then wires the close button and
 * the list. Picking a row posts a CodeEvent with that entry's catalog id on the default EventBus
 * and closes the dialog; the mark itself never moves.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.CourseEntity;
import com.pelbelor.fep.aphone.event.CodeEvent;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;

/**
 * 课本单词单元列表
 */
public class UnitWordCatalogDialog extends BaseDialogFragment {
	private static final String KEY_COURSE = "COURSE";
	private static final String KEY_CATALOG_ID = "CATALOG_ID";

	private Dialog dialog;

	@ViewInject(R.id.lv_list)
	private ListView listView;

	@ViewInject(R.id.iv_close)
	private ImageView closeButton;


	private CourseEntity course;
	private int catalogId;

	/**
	 * Both values go through the arguments bundle so onCreate can read them back when the fragment
	 * is rebuilt.
	 */
	public static UnitWordCatalogDialog newInstance(CourseEntity course, int catalogId) {
		UnitWordCatalogDialog fragment = new UnitWordCatalogDialog();
		Bundle args = new Bundle();
		args.putSerializable(KEY_COURSE, course);
		args.putInt(KEY_CATALOG_ID, catalogId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is expected to be non-null here, so create the fragment through
		// newInstance.
		course = (CourseEntity) getArguments().getSerializable(KEY_COURSE);
		catalogId = getArguments().getInt(KEY_CATALOG_ID);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Built only once per fragment instance; later calls return the same dialog.
		if (dialog == null) {
			dialog = new Dialog(getActivity(), R.style.TalkPauseDialog);
			dialog.setContentView(R.layout.unit_word_catalog_dialog);
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setGravity(Gravity.CENTER);

			// Width and height are set to the display's full pixel size, so the window covers the
			// screen.
			dialog.getWindow().getAttributes().width = getResources().getDisplayMetrics().widthPixels;
			dialog.getWindow().getAttributes().height = getResources().getDisplayMetrics().heightPixels;

			// Fills listView and closeButton, which the two init calls below need.
			ViewUtils.inject(this, dialog.getWindow().getDecorView());

			initComponentEvent();
			initComponentValue();
		}
		return dialog;
	}

	@Override
	public void initComponentEvent() {
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void initComponentValue() {
		CatalogAdapter adapter = new CatalogAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes course_catalog_list directly, just as the adapter's rows do.
				// For example, tapping row 2 posts the catalog_id of the list's third entry.
				de.greenrobot.event.EventBus.getDefault().post(new CodeEvent(course.course_catalog_list.get(position).catalog_id));
				dismiss();
			}
		});
	}


	/**
	 * Rows map one-to-one onto course_catalog_list, and the item id is just the position.
	 */
	private class CatalogAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getCatalog(position);
		}

		@Override
		public int getCount() {
			return course.course_catalog_list.size();
		}

		public CourseCatalogEntity getCatalog(int position) {
			return course.course_catalog_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CatalogItemHolder holder;
			// A recycled row keeps its holder in the tag, so injection runs only for newly
			// inflated rows.
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.unit_word_catalog_item, null);
				holder = new CatalogItemHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (CatalogItemHolder) convertView.getTag();
			}
			holder.nameView.setText(getCatalog(position).catalog_zh_text);

			// catalogId is fixed from the arguments. With catalogId 12, only entries whose
			// catalog_id is 12 show the icon. Every other row hides it, which also clears a mark
			// left on a recycled view.
			if (getCatalog(position).catalog_id == catalogId) {
				holder.selectIcon.setVisibility(View.VISIBLE);
			} else {
				holder.selectIcon.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class CatalogItemHolder {
			@ViewInject(R.id.tv_unit_name)
			TextView nameView;
			@ViewInject(R.id.iv_select_icon)
			ImageView selectIcon;
		}
	}


}
