/*
 * Shows a full-screen list of the book units for the current user's grade and volume, loaded from
 * BookUnitDao, and lets the user switch units. The unit id passed to newInstance marks the current
 * unit: its row shows a selection icon, and the list scrolls to it when the dialog is built.
 * Tapping a row posts a CodeEvent with that row's unit_id on the default EventBus and closes the
 * dialog. The close icon closes it without posting anything.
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

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.dao.BookUnitDao;
import com.pelbelor.fep.aphone.event.CodeEvent;
import com.pelbelor.fep.aphone.entity.BookUnitEntity;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;

import zhl.common.base.BaseDialogFragment;
import zhl.common.utils.Logger;

public class ReciteWordSettingDialog extends BaseDialogFragment {

    private Dialog dialog;

    @ViewInject(R.id.lv_list)
    private ListView unitListView;
    @ViewInject(R.id.iv_close)
    private ImageView closeButton;

    /**
     * Compared against unit_id both for the initial scroll and for each row's icon. A tap never
     * changes it, because the dialog closes instead.
     */
    private int selectedUnitId;

    private ArrayList<BookUnitEntity> units;

    public static ReciteWordSettingDialog newInstance(int unitId) {
        ReciteWordSettingDialog dialog = new ReciteWordSettingDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("argument_0", unitId);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt yields 0 when the argument is missing.
        selectedUnitId = getArguments().getInt("argument_0");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.TalkPauseDialog);
            dialog.setContentView(R.layout.recite_words_setting_dialog);
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setGravity(Gravity.CENTER);
            // Width and height are both set to the full display size.
            dialog.getWindow().getAttributes().width = getResources().getDisplayMetrics().widthPixels;
            dialog.getWindow().getAttributes().height = getResources().getDisplayMetrics().heightPixels;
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
        // When the lookup returns null, no adapter or click listener is set, so the list stays
        // empty and the scroll below is skipped.
        units = BookUnitDao.getInstance().findUnits(OwnApplicationLike.getUserInfo().grade_id, OwnApplicationLike.getUserInfo().volume, 12);
        if (units != null) {
            UnitAdapter unitAdapter = new UnitAdapter();
            unitListView.setAdapter(unitAdapter);
            unitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes units directly, which holds because the adapter maps
                    // positions one to one onto that list.
                    EventBus.getDefault().post(new CodeEvent(units.get(position).unit_id));
                    ReciteWordSettingDialog.this.dismiss();
                }
            });

            // Stops at the first unit with the selected id. With no match, the list stays at the
            // top.
            for (int i = 0; i < units.size(); i++) {
                if (units.get(i).unit_id == selectedUnitId) {
                    Logger.log("move", "move");
                    // Places row i 200 pixels below the top edge of the list rather than flush
                    // with it.
                    unitListView.setSelectionFromTop(i, 200);
                    return;
                }
            }
        }
    }

    /**
     * Reads the outer units field directly, so it is only attached once that list is known to be
     * non-null.
     */
    private class UnitAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int pos) {
            return getUnit(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The row id is simply its position.
            return pos;
        }

        public BookUnitEntity getUnit(int pos) {
            return units.get(pos);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. A new view gets a holder injected and stored as its tag, and a
            // reused view gets its holder back from the tag.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.recite_word_setting_item, null);
                holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.unitName.setText(getUnit(pos).unit_name);

            // Both branches are needed because a recycled row may still show the icon from the
            // unit it displayed before.
            if (getUnit(pos).unit_id == selectedUnitId) {
                holder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                holder.selectIcon.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            @ViewInject(R.id.tv_unit_name)
            TextView unitName;

            @ViewInject(R.id.iv_select_icon)
            ImageView selectIcon;
        }
    }
}
