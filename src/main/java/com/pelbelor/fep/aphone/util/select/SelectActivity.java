/*
 * Shows one level of a multi-level picker that SelectManager launches. The intent supplies the
 * items, a title, the level index and a school flag. An item marked selected goes into a separate
 * header row, and the rest fill a list that a search box filters by substring. Clicks on a row or
 * the header hand the entity to SelectManager, which opens the next level or finishes. onDestroy
 * tells the manager this level closed, unless state was saved first.
 */
package com.pelbelor.fep.aphone.util.select;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.qiyukf.unicorn.api.Unicorn;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.event.StatusEvent;
import com.pelbelor.fep.aphone.util.UnicornUtils;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectActivity extends ForegroundStatActivity {

    private View backView;

    private TextView titleView;

    private View listMainLayout;

    private View selectedLayout;

    private TextView selectedText;

    private View selectLayout;

    private ListView listView;

    private View emptyLayout;

    private EditText searchEdit;

    private RelativeLayout noSchoolLayout;

    private TextView callView;

    private TextView serviceView;

    private SelectAdapter adapter;
    /**
     * Unselected items of this level. The search always filters this full list, never the previous
     * result.
     */
    private List<SelectEntity> entities = new ArrayList<SelectEntity>();
    /**
     * True between onSaveInstanceState and the next onResume. It marks a destruction that should
     * not be reported to the manager as the user leaving this level.
     */
    private boolean stateSaved = false;
    /**
     * Depth of this screen in the picker, taken from the intent and handed back to SelectManager
     * on close.
     */
    private int activityIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.area_selector_activity);

        //将本Activity注册到SelectManager中
        SelectManager.getInstance().addActivity(this);

        backView = findViewById(R.id.back);
        titleView = (TextView) findViewById(com.daasuu.ei.R.id.title);
        listMainLayout = findViewById(R.id.rl_list_main);
        selectedLayout = findViewById(R.id.has_select_ll);
        selectedText = (TextView) findViewById(R.id.has_select_tv);
        selectLayout = findViewById(R.id.select_ll);
        listView = (ListView) findViewById(R.id.list_view);
        emptyLayout = findViewById(R.id.empty_ll);
        searchEdit = (EditText) findViewById(R.id.et_search);

        selectedLayout.setVisibility(View.GONE);

        noSchoolLayout = (RelativeLayout) findViewById(R.id.rl_no_school);
        callView = (TextView) findViewById(R.id.tv_call);
        serviceView = (TextView) findViewById(R.id.tv_service);

        // Must run after the views are found, since it writes into the title, header and layouts.
        // It also installs the adapter that the search listener later updates.
        readIntentExtras();

        bindListeners();
    }


    /**
     * Example: a list [A, B, C] with B selected shows B in the header, gives the adapter [A, C]
     * and leaves the local list as [A, C, B]. Only the first selected item is pulled out.
     */
    public void readIntentExtras() {


        Intent intent = getIntent();
        List<SelectEntity> list = (List<SelectEntity>) intent.getSerializableExtra("list");
        String title = intent.getStringExtra("title");
        // Defaults to 0 when absent, which SelectManager treats as the first level, whose close
        // ends the whole picker.
        activityIndex = intent.getIntExtra("indexAcitvity", 0);
        boolean isSelectSchool = intent.getBooleanExtra("isSelectingSchool", false);
        if (title != null && !"".equals(title)) {
            titleView.setText(title);
        }

        SelectEntity tempEntity = null;
        // The removal inside the iterator loop is followed at once by break, so the iterator is
        // never advanced after the list changes.
        if (list != null && list.size() != 0) {
            Iterator<SelectEntity> iterator = list.iterator();

            while (iterator.hasNext()) {
                SelectEntity entity = iterator.next();
                if (entity.isSelected()) {
                    selectedLayout.setVisibility(View.VISIBLE);
                    selectedText.setText(entity.getText());
                    selectedLayout.setTag(entity);

                    //暂时从list中删除
                    list.remove(entity);

                    //保存
                    tempEntity = entity;
                    break;
                }

            }

            // Copied after the removal, so the selected item never appears among the list rows.
            entities.addAll(list);
            if (tempEntity != null) {
                //把移除掉的放在尾部
                list.add(tempEntity);
            }
        } else if (isSelectSchool) {
            // With no items while choosing a school, the list layout keeps its visibility, the
            // no-school panel is shown, and a StatusEvent with code 2 is posted on the default
            // EventBus.
            selectedLayout.setVisibility(View.GONE);
            noSchoolLayout.setVisibility(View.VISIBLE);
            EventBus.getDefault().post(new StatusEvent(2));
        } else {
            //没有数据,隐藏列表,只显示空布局
            listMainLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // Created in every branch, so the adapter exists even for an empty level and the search
        // listener can always call it.
        adapter = new SelectAdapter(entities);
        listView.setAdapter(adapter);
    }


    public void bindListeners() {
        selectedLayout.setOnClickListener(onClickListener);
        backView.setOnClickListener(onClickListener);
        callView.setOnClickListener(onClickListener);
        serviceView.setOnClickListener(onClickListener);

        searchEdit.addTextChangedListener(new TextWatcher() {
            // One list reused for every keystroke. After the first edit the adapter holds this
            // same instance, so it is cleared and refilled in place before notifying.
            List<SelectEntity> TempList = new ArrayList<>();
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String searchValue = s.toString();
                TempList.clear();
                if (entities != null){
                    for (int i = 0; i < entities.size(); i++) {
                        // Case-sensitive substring match; an empty query matches every item and
                        // restores the full list.
                        if (entities.get(i).getText().contains(searchValue)) {
                            TempList.add(entities.get(i));
                        }
                    }
                    // With no matches, updateEntities hides the list and shows the no-school
                    // panel.
                    adapter.updateEntities(TempList);
                }
            }
        });
    }

    /**
     * Shared by the back, call and service views, the header and every list row. Only the header
     * and rows carry a SelectEntity tag, so entity is null for the other views, which do not use
     * it.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            SelectEntity entity = (SelectEntity) v.getTag();
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.item_ll:
                    // Hands the row's item to the manager, which records it and either opens the
                    // next level or closes all levels.
                    SelectManager.getInstance().onEntityChosen(SelectActivity.this, entity);
                    break;
                case R.id.has_select_ll:
                    SelectManager.getInstance().onEntityChosen(SelectActivity.this, entity);
                    break;
                case R.id.tv_call:
                    UnicornUtils.callService(SelectActivity.this);
                    break;
                case R.id.tv_service:
                    // Opens a service session whose consult source is built from the logged-in
                    // member's type.
                    Unicorn.openServiceActivity(
                            SelectActivity.this, /*上下文*/
                            UnicornUtils.getServiceName(),
                            UnicornUtils.createConsultSource(SelectActivity.this, OwnApplicationLike.getUserInfo().memberInfo.member_type));
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        // Cleared before the activity is shown again, so a later user-driven close is reported.
        stateSaved = false;
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        // Skipped when state was saved, so a destruction that follows onSaveInstanceState does not
        // drop this level's choice from the manager.
        if (!stateSaved) {
            SelectManager.getInstance().onActivityClosed(this, activityIndex);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    /**
     * Adapter over a list reference it does not copy; the search listener swaps that reference
     * through updateEntities.
     */
    public class SelectAdapter extends BaseAdapter {
        private List<SelectEntity> entities;

        public SelectAdapter(List<SelectEntity> entities) {
            this.entities = entities;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return entities == null ? 0 : entities.size();
        }

        public SelectEntity getEntity(int position) {
            return entities == null ? null : entities.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getEntity(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A non-empty list shows the list layout and hides the no-school panel, and an empty one
         * does the reverse. With null, the reference is stored, but no visibility change or
         * refresh happens.
         */
        public void updateEntities(List<SelectEntity> entities){
            this.entities = entities;
            if (entities != null){
                if (entities.size() == 0){
                    listMainLayout.setVisibility(View.GONE);
                    noSchoolLayout.setVisibility(View.VISIBLE);
                }else {
                    listMainLayout.setVisibility(View.VISIBLE);
                    noSchoolLayout.setVisibility(View.GONE);
                }
                super.notifyDataSetChanged();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Rows are inflated without a parent and reused, so the holder is kept in the
                // row's tag.
                convertView = LayoutInflater.from(SelectActivity.this).inflate(R.layout.area_selector_activity_item, null);
                holder = new ViewHolder();
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_ll);
                holder.itemText = (TextView) convertView.findViewById(R.id.item_tv);
                holder.itemLine = convertView.findViewById(R.id.item_line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Hides the divider under the last row only. Recycled rows need the explicit VISIBLE
            // branch, or a former last row would keep its divider hidden.
            if (position == getCount() - 1) {
                holder.itemLine.setVisibility(View.GONE);
            } else {
                holder.itemLine.setVisibility(View.VISIBLE);
            }

            SelectEntity entity = getEntity(position);
            holder.itemText.setText(entity.getText());

            // Reset on every bind, because a recycled row previously carried another item.
            holder.itemLayout.setTag(entity);
            holder.itemLayout.setOnClickListener(onClickListener);
            return convertView;
        }

        public class ViewHolder {
            LinearLayout itemLayout;
            TextView itemText;
            View itemLine;
        }

    }

}
