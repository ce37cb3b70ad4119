/*
 * Lets the user claim their own name on the class roster. It loads the roster from the server and
 * spreads it across ViewPager pages, each a grid of up to twelve names, and the user can filter by
 * name, claim an unclaimed entry through a confirmation dialog, open a feedback dialog or share an
 * invitation. Every request reports back through onSuccess or onFailure, which branch on the
 * request type. rosterList holds the full server list, filteredList is what the pager shows, and
 * claimedList holds claimed entries; the adapters read these fields directly, so each change is
 * followed by notifyDataSetChanged.
 */
package com.pelbelor.fep.aphone.activity.mclass;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.socialize.UMShareAPI;
import com.viewpagerindicator.CirclePageIndicator;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.dialog.BindNameFeedbackDialog;
import com.pelbelor.fep.aphone.event.ResetEvent;
import com.pelbelor.fep.aphone.event.RosterEvent;
import com.pelbelor.fep.aphone.entity.mclass.RosterInfoEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.EditText;
import com.pelbelor.fep.aphone.ui.normal.HackyViewPager;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.share.ShareHelper;
import zhl.common.share.SocializeShareEntity;

/**
 * Serves as the click listener for its own views, for the two dialog buttons and for every grid
 * cell's claim button, and as the callback for all three request types it sends.
 */
public class BindRealnameActivity extends ForegroundStatActivity implements RequestCallback {
    @ViewInject(R.id.tv_back)
    private TextView backView;
    @ViewInject(R.id.rl_title)
    private RelativeLayout titleLayout;
    @ViewInject(R.id.et_search_name)
    private EditText searchEdit;
    @ViewInject(R.id.ib_search)
    private ImageButton searchButton;
    @ViewInject(R.id.tv_feedback)
    private TextView feedbackView;
    @ViewInject(R.id.vp_students)
    private HackyViewPager studentPager;
    @ViewInject(R.id.indicator)
    private CirclePageIndicator pageIndicator;
    @ViewInject(R.id.bt_invite)
    private Button inviteButton;
    @ViewInject(R.id.bt_cancle)
    private Button cancelButton;
    @ViewInject(R.id.bt_confirm)
    private Button confirmButton;
    /**
     * Covers the content while the roster loads and offers a retry that repeats the same roster
     * request.
     */
    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;

    private RosterPagerAdapter pagerAdapter;
    private Dialog bindDialog;

    /**
     * Set when a claim button is tapped, then read by the confirm button to build the claim
     * request and by the success handler, which marks it claimed.
     */
    private RosterInfoEntity selectedEntity;
    private BindNameFeedbackDialog feedbackDialog;

    /**
     * The success handler replaces rosterList with the server's list; filteredList is always a
     * separate list, so filtering never alters rosterList.
     */
    private ArrayList<RosterInfoEntity> rosterList = new ArrayList<>();
    private ArrayList<RosterInfoEntity> claimedList = new ArrayList<>();
    private ArrayList<RosterInfoEntity> filteredList = new ArrayList<>();

    /**
     * Holds the grid built for each page, keyed by page index.
     */
    private SparseArray<GridView> gridViews = new SparseArray<>();

    /**
     * Only the page size comes from columns times rows (3 x 4 = 12 names per page); the GridView
     * itself lays out AUTO_FIT columns.
     */
    private int columns = 3;
    private int rows = 4;

    public static void start(Context context) {
        Intent intent = new Intent(context, BindRealnameActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mclass_bind_realname_activity);
        // Registration lets onEventMainThread receive RosterEvent; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // Injection has to come before initComponentEvent, which attaches listeners to the
        // injected fields.
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        backView.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        feedbackView.setOnClickListener(this);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only clearing the field resets the list; typed text does not filter until the
                // search button is tapped.
                if (TextUtils.isEmpty(searchEdit.getText())) {
                    resetFilter();
                }
            }
        }

        );
    }

    @Override
    public void initComponentValue() {
        loadingView.setBackgroundColor(getResources().getColor(R.color.white_xx));
        loadingView.init(new RequestLoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载同学信息，请稍候...");
                execute(RequestFactory.create(ApiRegistry.CLASS_ROSTER_REQUEST), BindRealnameActivity.this);
            }
        });

        loadingView.showLoading("正在加载同学信息，请稍候...");
        execute(RequestFactory.create(ApiRegistry.CLASS_ROSTER_REQUEST), this);

        // filteredList is still empty here, so the pager starts with zero pages until the roster
        // response arrives.
        rosterList = new ArrayList<>();
        pagerAdapter = new RosterPagerAdapter();
        studentPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(studentPager);
    }

    /**
     * Returns a new list of entries with a nonzero sid and if_claim equal to 1; a null or empty
     * roster gives an empty list, and an entry with sid 0 is left out even when claimed.
     */
    private ArrayList<RosterInfoEntity> collectClaimedList() {
        ArrayList<RosterInfoEntity> list = new ArrayList<>();
        if (rosterList == null || rosterList.isEmpty()) {
            return list;
        }

        for (RosterInfoEntity entity : rosterList) {
            if (entity.sid != 0 && entity.if_claim == 1) {
                list.add(entity);
            }
        }
        return list;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.bt_cancle:
                // bindDialog is set by this point, because the cancel and confirm buttons only get
                // this listener inside createBindDialog.
                bindDialog.dismiss();
                break;
            case R.id.bt_confirm:
                bindDialog.dismiss();
                showLoadingDialog();
                // Sends the claim for the sid of the entry stored by the bt_bind case just before
                // the dialog was shown.
                execute(RequestFactory.create(ApiRegistry.CLAIM_ROSTER_REQUEST, selectedEntity.sid), this);
                break;
            case R.id.bt_bind:
                // The tag is the entity set in bindView, and the listener fires only while the
                // button is clickable, which is while the entry is unclaimed.
                selectedEntity = (RosterInfoEntity) view.getTag();
                createBindDialog();
                bindDialog.show();
                break;
            case R.id.ib_search:
                // Matching is a case-sensitive substring test, so "Li" matches both "Li Lei" and
                // "Lin".
                String searchWord = searchEdit.getText().toString().trim();
                if (TextUtils.isEmpty(searchWord)) {
                    resetFilter();
                    return;
                }
                // A fresh list on each search; the pager recounts its pages from it when notified
                // below.
                filteredList = new ArrayList<>();

                for (int i = 0; i < rosterList.size(); i++) {
                    if (rosterList.get(i).real_name.contains(searchWord)) {
                        filteredList.add(rosterList.get(i));
                    }
                }
                pagerAdapter.notifyDataSetChanged();
                break;
            case R.id.tv_feedback:
                // The dialog is built once from the claimedList held at the first tap, and later
                // taps show that same instance.
                if (feedbackDialog == null) {
                    feedbackDialog = BindNameFeedbackDialog.newInstance(claimedList);
                }
                feedbackDialog.showDialog(this);
                break;
            case R.id.bt_invite:
                // The share flow started here finishes through onActivityResult, which forwards
                // results to UMShareAPI.
                SocializeShareEntity shareEntity = new SocializeShareEntity();
                shareEntity.share_url = "https://app.example/share/index.html";
                shareEntity.title = OwnApplicationLike.getUserInfo().teacher_name + "老师叫你们来认领身份啦！";
                shareEntity.content = OwnApplicationLike.getUserInfo().teacher_name + "老师在"
                        + getString(com.daasuu.ei.R.string.app_name) + "上开班了，下载" + getString(com.daasuu.ei.R.string.app_name) + "，加入班级和同学们一起玩起来！";
                shareEntity.drawable = R.drawable.share_img;
                shareEntity.image_url = "";
                ShareHelper.shareEntityWithListener(shareEntity, BindRealnameActivity.this, null);
                break;
            default:
                break;
        }
    }

    /**
     * Restores a copy of the full roster, so the next search again starts from every entry.
     */
    private void resetFilter() {
        filteredList = new ArrayList<>(rosterList);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * A null event or one without a roster is ignored; otherwise CLAIM_NAME_REQUEST is sent with
     * the event's class name and roster sid, and success shows a toast.
     */
    public void onEventMainThread(RosterEvent event) {
        if (event == null || event.roster == null) {
            return;
        }

        executeLoadingCanStop(RequestFactory.create(ApiRegistry.CLAIM_NAME_REQUEST, event.className
                , event.roster.sid), this);
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Runs for every response, including the roster load, which reports through loadingView
        // instead.
        hideLoadingDialog();
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.CLASS_ROSTER_REQUEST:
                    // A new roster resets filteredList to the whole list, so any search in
                    // progress is dropped from the display.
                    rosterList = (ArrayList<RosterInfoEntity>) response.getData();
                    filteredList = new ArrayList<>(rosterList);
                    claimedList = collectClaimedList();
                    pagerAdapter.notifyDataSetChanged();
                    // Passes the roster and the text to show when it is empty to the loading view.
                    loadingView.updateEmptyState(rosterList, "暂无名单信息");
                    break;
                case ApiRegistry.CLAIM_ROSTER_REQUEST:
                    // The same object sits in filteredList, so the redraw below shows it as
                    // claimed without reloading the roster.
                    selectedEntity.if_claim = 1;
                    pagerAdapter.notifyDataSetChanged();
                    // ClassMainActivity handles this event by hiding its unclaimed-names tip.
                    EventBus.getDefault().post(new ResetEvent());
                    break;
                case ApiRegistry.CLAIM_NAME_REQUEST:
                    toast("反馈成功");
                    break;
                default:
                    break;
            }
        } else {
            switch (request.getType()) {
                case ApiRegistry.CLASS_ROSTER_REQUEST:
                    loadingView.showTip(response.getMessage());
                    break;
                case ApiRegistry.CLAIM_ROSTER_REQUEST:
                case ApiRegistry.CLAIM_NAME_REQUEST:
                    toast(response.getMessage());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onFailure(Request request, String message) {
        hideLoadingDialog();
        switch (request.getType()) {
            case ApiRegistry.CLASS_ROSTER_REQUEST:
                loadingView.showTip(message);
                break;
            case ApiRegistry.CLAIM_ROSTER_REQUEST:
                toast(message);
                break;
            default:
                break;
        }
    }

    /**
     * Builds one pager page: a grid whose adapter is bound to this page index, stored in gridViews
     * before being returned.
     */
    private GridView createGridView(int pageIndex) {
        GridView gv = new GridView(context);
        gv.setLayoutParams(new ViewPager.LayoutParams());
        gv.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.mclass_grid_gift_width_height));
        gv.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.mclass_grid_space));
        gv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        gv.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.mclass_grid_space));
        gv.setNumColumns(GridView.AUTO_FIT);
        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // fully transparent white, so no selection highlight is drawn
        gv.setSelector(new ColorDrawable(0x00FFFFFF));
        RosterGridAdapter giftGridAdapter = new RosterGridAdapter(pageIndex);
        gridViews.append(pageIndex, gv);
        gv.setAdapter(giftGridAdapter);
        return gv;
    }

    private void createBindDialog() {
        if (bindDialog == null) {
            // Built on first use only; later claims reuse the same dialog.
            bindDialog = new Dialog(context, R.style.dim_dialog);
            bindDialog.setContentView(R.layout.mclass_bind_comfirm_dialog);

            // Sizes are given in dp and converted to pixels: 310 by 158 dp.
            bindDialog.getWindow().getAttributes().width = CommonUtils.dpToPx(context, 310.0F);
            bindDialog.getWindow().getAttributes().height = CommonUtils.dpToPx(context, 158.0F);
            bindDialog.getWindow().setGravity(Gravity.CENTER);
            // Injection fills this activity's cancelButton and confirmButton from the dialog's
            // views, so those fields stay null until this first call.
            ViewUtils.inject(BindRealnameActivity.this
                    , bindDialog.getWindow().getDecorView());
            cancelButton.setOnClickListener(this);

            confirmButton.setOnClickListener(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so the share library can complete a share started by the invite button.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private class RosterPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        @Override
        public int getCount() {
            // Pages are the list size over twelve, rounded up: 25 names give ceil(25 / 12.0) = 3
            // pages, an empty list gives 0.
            return filteredList != null ? (int) Math.ceil((filteredList.size() * 1.0f) / (columns * rows)) : 0;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and recreate every page on
            // notifyDataSetChanged, so each grid is rebuilt from the current filteredList.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Adds the new grid to the container and returns it as the page key, which
         * isViewFromObject compares by identity.
         */
        public View createPage(ViewGroup container, int i) {
            GridView gv = createGridView(i);
            container.addView(gv);

            return gv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    private class RosterGridAdapter extends BaseAdapter {
        public int pageIndex;

        @Override
        public Object getItem(int position) {
            return getRoster(position);
        }

        public RosterGridAdapter(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        // a full page, or the remainder on the last partially filled page
        @Override
        public int getCount() {
            // With 25 names, pages 0 and 1 pass the test (25 / 12 = 2 > index) and show 12, while
            // page 2 shows 25 % 12 = 1.
            return filteredList.size() / (columns * rows) > pageIndex ? columns * rows : filteredList.size() % (columns * rows);
        }

        public RosterInfoEntity getRoster(int posiion) {
            // Converts a page-local position to a list index: page 2, position 0 reads
            // filteredList index 24.
            return filteredList.get(pageIndex * (columns * rows) + posiion);
        }

        @Override
        public long getItemId(int position) {
            return pageIndex * (columns * 2) + position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RosterViewHolder holder;
            if (convertView == null) {
                // Inflates a row once and caches its injected views in a holder on the tag, which
                // recycled views read back.
                convertView = LayoutInflater.from(context).inflate(R.layout.mclass_bind_name_item, parent, false);
                holder = new RosterViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (RosterViewHolder) convertView.getTag();
            }

            bindView(position, holder);
            return convertView;
        }

        private void bindView(int position, RosterViewHolder holder) {
            RosterInfoEntity entity = getRoster(position);
            holder.nameView.setText(entity.real_name);
            // Listener, tag and style are set on every bind, because a recycled view still carries
            // the previous entity.
            holder.bindButton.setOnClickListener(BindRealnameActivity.this);
            holder.bindButton.setTag(entity);
            // Only if_claim 0 is claimable; any other value is shown as claimed and made
            // unclickable.
            if (entity.if_claim == 0) {
                holder.bindButton.setClickable(true);
                holder.bindButton.setBackgroundResource(R.drawable.mclass_green_border_bt_selector);
                holder.bindButton.setTextColor(getResources().getColor(R.color.common_title_bg_color));
                holder.bindButton.setText("认领");
            } else {
                holder.bindButton.setClickable(false);
                holder.bindButton.setText("已认领");
                holder.bindButton.setTextColor(getResources().getColor(R.color.common_txt_gray));
                holder.bindButton.setBackgroundResource(R.drawable.transparent_gray_btn_bg);
            }
        }

        private class RosterViewHolder {
            @ViewInject(R.id.tv_name)
            private TextView nameView;
            @ViewInject(R.id.bt_bind)
            private Button bindButton;
        }
    }
}
