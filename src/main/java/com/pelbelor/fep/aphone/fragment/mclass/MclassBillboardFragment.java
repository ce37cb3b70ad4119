/*
 * Shows one class leaderboard, chosen by the BillboardType passed to newInstance. The list is
 * fetched through the fragment's request pipeline, and onSuccess hands it to splitRankList. The
 * first three entries fill the gold, silver and bronze slots of a list header, and RankAdapter
 * renders the rest. Every clickable avatar, praise count and gift icon carries its
 * StudentRankEntity as a tag and routes to onClick. An avatar click opens a popup whose actions
 * (profile, PK) act on selectedEntity. Praise toggles are applied locally, sent to the server and
 * broadcast as a TimeEvent, which onEventMainThread uses to keep the header and the list in step.
 */
package com.pelbelor.fep.aphone.fragment.mclass;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;

import com.nineoldandroids.animation.ValueAnimator;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.f.a_2;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.mclass.ClassMainActivity;
import com.pelbelor.fep.aphone.activity.mclass.StudentInfoFragmentActivity;
import com.pelbelor.fep.aphone.config.CoursePurview;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.entity.mclass.PkCourseIdEntity;
import com.pelbelor.fep.aphone.entity.mclass.StudentRankEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;
import com.pelbelor.fep.aphone.entity.spoken.SpokenConfigEntity;
import com.pelbelor.fep.aphone.event.TimeEvent;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.ShareListener;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseFragment;
import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.share.ShareHelper;
import zhl.common.share.SocializeShareEntity;
import zhl.common.utils.Logger;
import zhl.common.utils.analytics.AnalyticsTracker;

public class MclassBillboardFragment extends BaseFragment implements RequestCallback{

    /**
     * Argument key under which newInstance stores the BillboardType that onCreate reads back.
     */
    private static final String TYPE_KEY = "TYPE";
    /**
     * Inflated once and reused by onCreateView, so injected fields and loaded data survive view
     * re-creation.
     */
    private View rootView;
    /**
     * Rows shown by RankAdapter: the entries after the top three, with any admin moved to index 0
     * by splitRankList.
     */
    private List<StudentRankEntity> rankList = new ArrayList<>();
    private RankAdapter rankAdapter;
    /**
     * Decides which ranking request is sent, how each row's tip text is drawn, and which page name
     * reportPageView tracks.
     */
    public BillboardType rankType;

    @ViewInject(R.id.rl_sliver)
    RelativeLayout silverLayout;
    @ViewInject(R.id.rl_gold)
    RelativeLayout goldLayout;
    @ViewInject(R.id.rl_bronze)
    RelativeLayout bronzeLayout;
    @ViewInject(R.id.lv_coin_list)
    private ListView coinList;
    @ViewInject(R.id.tv_update)
    private TextView updateTip;
    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;

    /**
     * Dialogs for sending and requesting a gift, created fresh on each click in onClick.
     */
    private MclassGiftDialogFt giftDialog;
    private MclassGiftDialogFt askGiftDialog;
    private PopupWindow popupWindow;
    /**
     * Content size measured once in initPopup and used by showPopup to place the popup above the
     * clicked avatar.
     */
    private int popupWidth = 0;
    private int popupHeight = 0;
    /**
     * Set by an avatar click; the popup actions and the PK course response both read it, so it
     * must be set before the popup is shown.
     */
    private StudentRankEntity selectedEntity;
    /**
     * Built once in initComponentValue and shown whenever a popup action targets an entry whose
     * uid is 0.
     */
    private ConfirmDialog tipDialog;
    /**
     * Callback passed to ShareHelper for share-config results; both of its methods do nothing.
     */
    private ShareListener shareListener;
    /**
     * The header's gold, silver and bronze entries in order; it can hold fewer than three when the
     * list is short.
     */
    private ArrayList<StudentRankEntity> topThree = new ArrayList<>();
    /**
     * Set by splitRankList when an entry of type 2 appears after the top three; RankAdapter shifts
     * its rank numbers while it is non-null.
     */
    private StudentRankEntity adminEntity;

    /**
     * The type travels in the arguments Bundle as a Serializable, so it is still there when the
     * system re-creates the fragment.
     */
    public static MclassBillboardFragment newInstance(BillboardType type) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(TYPE_KEY, type);
        MclassBillboardFragment ft = new MclassBillboardFragment();
        ft.setArguments(bundle);
        return ft;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before registering with EventBus and before super, so rankType is never null once
        // lifecycle callbacks run.
        rankType = (BillboardType) getArguments().getSerializable(TYPE_KEY);
        // Registers for TimeEvent delivery to onEventMainThread; onDestroy must unregister to
        // match.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, injection and the first requests happen only on the first call; later calls
        // return the cached view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mclass_coin_ft, null);
            ViewUtils.inject(this, rootView);
            initComponentEvent();
            initComponentValue();
        } else {
            // A cached view still attached to its old container must be detached, or adding it to
            // the new container throws.
            if (rootView.getParent() != null) {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void initComponentEvent() {

    }

    @Override
    public void initComponentValue() {
        // Share results are ignored; the listener only satisfies the ShareHelper calls made in
        // onSuccess.
        shareListener = new ShareListener() {
            @Override
            public void onStart(SHARE_MEDIA shareResult) {

            }

            @Override
            public void onResult(SHARE_MEDIA shareResult) {

            }
        };
        // Retry repeats only the ranking request; the update-time config request is not sent
        // again.
        loadingView.init(new RequestLoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载排行榜，请稍候...");
                execute(RequestFactory.create(rankType.requestId,rankType.groupId), MclassBillboardFragment.this);
            }
        });
        loadingView.showLoading("正在加载排行榜，请稍候...");
        // Two requests run in parallel: the ranking for this type and the config entry whose value
        // becomes the update tip; onSuccess tells them apart by request type.
        execute(RequestFactory.create(rankType.requestId,rankType.groupId), this);
        execute(RequestFactory.create(ApiRegistry.CONFIG_REQUEST, "ranking_list_update_time"), this);
        // Only builds the invite dialog; it is shown later from onClick when a chosen student has
        // uid 0.
        showInviteDialog();
    }

    private void showInviteDialog() {
        tipDialog = new ConfirmDialog(getContext());
        tipDialog.setTitle("提示");
        tipDialog.setMessage("该同学还未加入班级，快去邀请他加入班级吧");
        tipDialog.setCancelable(false);
        tipDialog.setPositiveButton("邀请", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
                // Accepting the invite fetches share config; onSuccess then opens the share UI.
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.SHARE_CONFIG_REQUEST, 3), MclassBillboardFragment.this);
            }
        });
        tipDialog.setNegativeButton("取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
            }
        });
    }

    /**
     * Runs after each successful ranking response, once splitRankList has filled topThree and
     * rankList; the header and footer are added on each call.
     */
    public void bindRankList() {

        RelativeLayout headerView = createHeaderView();
        coinList.addHeaderView(headerView);
        rankAdapter = new RankAdapter();
        coinList.setAdapter(rankAdapter);

        // With fewer than three rows after the podium, a footer is added whose click asks for
        // share config, the same path as the invite dialog.
        if (rankList.size() < 3) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.mclass_billboard_empty_item, coinList, false);
            view.findViewById(R.id.tv_billboard_empty).setOnClickListener(this);
            coinList.addFooterView(view);
        }

        // Child 2 of the header is hidden when no rows follow the podium.
        if (rankList.size() == 0) {
            headerView.getChildAt(2).setVisibility(View.GONE);
        }

    }

    private RelativeLayout createHeaderView() {
        // Inflated against coinList but not attached, so the ListView can take it as a header.
        RelativeLayout headerView = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.mclass_billborad_header, coinList, false);
        // Binds this fragment's annotated fields to views in the header, so the medal layouts
        // filled below are the header's own.
        ViewUtils.inject(this, headerView);

        TextView classCodeText = (TextView) headerView.findViewById(R.id.tv_class_code);
        TextView teacherText = (TextView) headerView.findViewById(R.id.tv_teacher);
        // A class number of 0 counts as none, so the label is hidden.
        if (OwnApplicationLike.getUserInfo().class_no != 0 ) {
            classCodeText.setText("班号：" + OwnApplicationLike.getUserInfo().class_no);
            classCodeText.setVisibility(View.VISIBLE);
        } else {
            classCodeText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(OwnApplicationLike.getUserInfo().teacher_name)) {
            teacherText.setText("老师：" + OwnApplicationLike.getUserInfo().teacher_name);
            teacherText.setVisibility(View.VISIBLE);
        } else {
            teacherText.setVisibility(View.GONE);
        }

        // Each podium slot is filled only when topThree reaches that index with a non-null entry;
        // otherwise all its children are hidden. Two entries, for example, fill gold and silver
        // and hide bronze.
        if (topThree.size() >= 1 && topThree.get(0) != null) {
            fillItem(topThree.get(0), goldLayout);
        } else {
            hideLayout(goldLayout);
        }

        if (topThree.size() >= 2&& topThree.get(1) != null) {
            fillItem(topThree.get(1), silverLayout);
        } else {
            hideLayout(silverLayout);
        }

        if (topThree.size() >= 3&& topThree.get(2) != null) {
            fillItem(topThree.get(2), bronzeLayout);
        } else {
            hideLayout(bronzeLayout);
        }
        return headerView;
    }

    private void hideLayout(RelativeLayout layout) {
        // Hides children rather than the layout itself, so the slot keeps its place in the header.
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * Fills one podium slot; the list rows get the same treatment in RankAdapter.bindView.
     */
    private void fillItem(StudentRankEntity entity, RelativeLayout layout) {

        SimpleDraweeView iconView = (SimpleDraweeView) layout.findViewById(R.id.sdv_billboard_icon);
        if (!TextUtils.isEmpty(entity.image_url)) {
            iconView.setImageURI(ImageLoader.toUri(entity.image_url));
        } else {
            iconView.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
        }
        TextView tipText = (TextView) layout.findViewById(R.id.tv_billboard_tip);
        TextView nameText = (TextView) layout.findViewById(R.id.tv_billboard_user_name);
        TextView countText = (TextView) layout.findViewById(R.id.tv_billboard_prise_count);
        ImageView askGiftButton = (ImageView) layout.findViewById(R.id.iv_billboard_ask_gift);
        ImageView giftButton = (ImageView) layout.findViewById(R.id.iv_billboard_gift);

        // The tip shows wins and losses for the PK board, a star count for the star board, and
        // otherwise gold_value divided by 100 with integer division, so 12345 shows as 123.
        if (rankType == BillboardType.RANK_PK_WEEK) {
            tipText.setText(Html.fromHtml("<font color='#FF6C00'>" + entity.pk_win_count + "</font><font color='#6F6F6F'>胜</font>"
                    + "<font color='#FF6C00'>" + entity.pk_lost_count + "</font><font color='#6F6F6F'>负</font>"));
            tipText.setCompoundDrawables(null, null, null, null);
            tipText.setTextSize(14);
        } else if (rankType == BillboardType.RANK_STAR_ALL) {
            tipText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mclass_billboard_red_star, 0, 0, 0);
            tipText.setText(Html.fromHtml("<font color='#ff2f2e'>×" +entity.star_count+ "</font>"));
            tipText.setCompoundDrawablePadding(0);
            tipText.setTextSize(16);
        } else {
            tipText.setText(Html.fromHtml("<font color='#FF6C00'>" + entity.gold_value / 100 + "</font>"));
        }

        // Without a teacher name, names longer than one character get their second character
        // replaced by "*": "Tom" becomes "T*m" and a two-character name keeps only its first.
        if (TextUtils.isEmpty(OwnApplicationLike.getUserInfo().teacher_name) && !TextUtils.isEmpty(entity.user_name) && entity.user_name.length() > 1) {
            StringBuffer nameBuffer = new StringBuffer();
            nameBuffer.append(entity.user_name);
            nameBuffer.replace(1, 2, "*");
            nameText.setText(nameBuffer.toString());
        } else {
            nameText.setText(entity.user_name);
        }
        // Type 2 marks an admin, who gets a badge after the name.
        if (entity.type == 2) {
            nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mclass_student_admin, 0);
            nameText.setCompoundDrawablePadding(CommonUtils.dpToPx(getActivity(), 4));
        }

        String count = String.valueOf(entity.praise_count);
        // Counts above 9999 are shown in thousands, rounded down: 12345 becomes "12K", while 9999
        // stays "9999".
        count = entity.praise_count > 9999 ? String.valueOf(entity.praise_count / 1000) + "K" : count;
        countText.setText(count);
        countText.setSelected(entity.if_has_praise == 1);
        // Each clickable view carries its entity as a tag, so onClick can recover the student
        // without knowing the slot.
        iconView.setTag(entity);
        iconView.setOnClickListener(this);
        countText.setTag(entity);
        countText.setOnClickListener(this);
        giftButton.setTag(entity);
        giftButton.setOnClickListener(this);
        askGiftButton.setTag(entity);
        askGiftButton.setOnClickListener(this);
    }

    public void showPopup(View view) {
        // Creates the popup on first use, which also guarantees dismissPopup below has a non-null
        // window.
        initPopup();

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        dismissPopup();

        // Which third of the screen the avatar is in decides the popup's arrow
        int pos = 0;
        // With a 1080 px screen, an avatar at x=300 falls in the left third (≤360), at x=600 in
        // the middle (≤720), and beyond that in the right.
        if (location[0] <= CommonUtils.getScreenWidth(getActivity()) / 3 ){
            pos = 0;
        } else if (location[0] <= CommonUtils.getScreenWidth(getActivity()) * 2/ 3){
            pos = 1;
        } else {
            pos = 2;
        }

        int popupX = 0;
        if (pos == 0) {
            popupWindow.getContentView().setBackgroundResource(R.drawable.mclass_billboard_pop_left);
            popupX = location[0] - CommonUtils.dpToPx(getActivity(), 35);
        } else if (pos == 1) {
            popupWindow.getContentView().setBackgroundResource(R.drawable.mclass_billboard_pop_center);
            popupX = location[0] - CommonUtils.dpToPx(getActivity(), 72);
        } else if (pos == 2) {
            popupWindow.getContentView().setBackgroundResource(R.drawable.mclass_billboard_pop_right);
            // On the right the popup's right edge is pulled back from the avatar by its measured
            // width, so it stays on screen.
            popupX = location[0] - popupWidth + CommonUtils.dpToPx(getActivity(), 68);
        }
        setWindowAlpha(0.6f);
        // The y offset puts the popup's bottom 5 px above the top of the avatar.
        popupWindow.showAtLocation(view.getRootView(), Gravity.NO_GRAVITY, popupX, location[1] - popupHeight - 5);
    }

    private void initPopup() {
        if (popupWindow == null) {
            // Adds the dim flag once, when the popup is first created; setWindowAlpha then does
            // the visible dimming.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.mclass_billboard_pop, null);
            // Both popup actions route to onClick, which reads selectedEntity.
            view.findViewById(R.id.tv_user_info).setOnClickListener(this);
            view.findViewById(R.id.tv_pk).setOnClickListener(this);
            popupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // Focusable with a background set, so a touch outside or the back key dismisses it,
            // which triggers the alpha restore below.
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(com.velvalix.booksdk.R.color.transparent)));
            popupWindow.setOutsideTouchable(false);
            // Zero measure specs are UNSPECIFIED, giving the natural content size that showPopup
            // uses for placement.
            view.measure(0, 0);
            popupWidth = view.getMeasuredWidth();
            popupHeight = view.getMeasuredHeight();
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setWindowAlpha(1.0f);
                }
            });
        }
    }

    /**
     * Animates the activity window's alpha from its current value to the target over 200 ms; 0.6
     * dims behind the popup and 1.0 restores it.
     */
    public void setWindowAlpha(float alpha) {
        final WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        ValueAnimator animator = ValueAnimator.ofFloat(new float[]{params.alpha, alpha}).setDuration(200L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Writes back into the same params object and re-applies it on each frame, because
                // window attributes only take effect through setAttributes.
                params.alpha = (Float) animation.getAnimatedValue();
                getActivity().getWindow().setAttributes(params);
            }
        });
        animator.start();
    }

    private void dismissPopup() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Avatar click: remembers the student so the popup's actions know whom they target.
            case R.id.sdv_billboard_icon:
                StudentRankEntity entity = (StudentRankEntity) view.getTag();
                selectedEntity = entity;
                showPopup(view);
                break;
            case R.id.iv_billboard_ask_gift:
                StudentRankEntity askEntity = (StudentRankEntity) view.getTag();
                // A uid of 0 or less means the student has not claimed the name, so no gift dialog
                // opens and a toast explains why.
                if (askEntity.uid > 0) {
                    askGiftDialog = MclassGiftDialogFt.newInstance(askEntity, false);
                    askGiftDialog.showDialog(getActivity());
                    a_2.a(getActivity(), "class_operate", "type", "点击求赏");
                } else {
                    toast(askEntity.user_name + "同学还没认领名字\n" + "还不能向" + askEntity.user_name + "求赠礼物");
                }
                break;
            case R.id.iv_billboard_gift:
                StudentRankEntity giftEntity = (StudentRankEntity) view.getTag();
                if (giftEntity.uid > 0) {
                    giftDialog = MclassGiftDialogFt.newInstance(giftEntity, true);
                    giftDialog.showDialog(getActivity());
                    a_2.a(getActivity(), "class_operate", "type", "点击赠送");
                } else {
                    toast(giftEntity.user_name + "同学还没认领名字\n" + "不能送给" + giftEntity.user_name + "礼物");
                }
                break;
            case R.id.tv_user_info:
                dismissPopup();
                // The popup closes first; an unclaimed student gets the invite dialog instead of a
                // profile.
                if (selectedEntity.uid == 0) {
                    tipDialog.show();
                } else {
                    StudentInfoFragmentActivity.start(getActivity(), selectedEntity.uid, true);
                    a_2.a(getActivity(), "class_operate", "type", "进入个人主页");
                }

                break;
            case R.id.tv_pk:
                dismissPopup();
                // PK needs the course purview; without it a member-required dialog opens instead.
                if (CoursePurview.hasPurview("ZHL_ORALTEST")) {
                    if (selectedEntity.uid == 0) {
                        tipDialog.show();
                    } else {
                        showLoadingDialog();
                        // The loading dialog stays up until onSuccess or onFailure handles the
                        // course-id response.
                        execute(RequestFactory.create(ApiRegistry.PK_COURSE_ID_REQUEST, selectedEntity.uid), this);
                        a_2.a(getActivity(), "class_operate", "type", "PK一下");
                    }
                } else {
                    AppDialogs.showMemberRequiredDialog(getActivity(), false, null);
                }

                break;
            case R.id.tv_billboard_prise_count:
                StudentRankEntity priseEntity = (StudentRankEntity) view.getTag();
                // Praise is toggled locally before the request is sent; the view's selected state
                // stands for "praised" from here on.
                if (priseEntity.uid > 0) {
                    if (priseEntity.if_has_praise == 0) {
                        priseEntity.if_has_praise = 1;
                        view.setSelected(true);
                        priseEntity.praise_count ++;
                    } else {
                        priseEntity.if_has_praise = 0;
                        priseEntity.praise_count --;
                        view.setSelected(false);
                    }
                    String praise = String.valueOf(priseEntity.praise_count);
                    praise = priseEntity.praise_count > 9999 ? String.valueOf(priseEntity.praise_count / 1000) + "K" : praise;
                    TextView textView = (TextView) view;
                    textView.setText(praise);
                    // The server group is 1 for the gold board, 2 for the PK board and 3
                    // otherwise, which is not the same mapping as BillboardType.groupId.
                    int groupId = 3;
                    if (rankType.equals(BillboardType.RANK_GOLD_ALL)) {
                        groupId = 1;
                    } else if (rankType.equals(BillboardType.RANK_PK_WEEK)) {
                        groupId = 2;
                    }
                    // Sends 1 to praise and 2 to withdraw, based on the selected state just
                    // toggled above.
                    execute(RequestFactory.create(ApiRegistry.USER_PRAISE_REQUEST, priseEntity.uid, (view.isSelected() ? 1 : 2), 1, groupId), this);
                    a_2.a(getActivity(), "class_operate", "type", view.isSelected() ? "赞" : "取消赞");
                    // TimeEvent carries the uid and the new praise state so every registered
                    // billboard, this one included, updates matching entries in onEventMainThread.
                    EventBus.getDefault().post(new TimeEvent(priseEntity.uid, view.isSelected()));
                } else {
                    toast(priseEntity.user_name + "同学还没认领名字\n" + "还不能给" + priseEntity.user_name + "点赞");
                }
                break;
            case R.id.tv_billboard_empty:
                // The empty-list footer leads to the same share-config request as the invite
                // dialog.
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.SHARE_CONFIG_REQUEST,3), this);
                break;
        }
    }

    @Override
    public void reportPageView() {
        super.reportPageView();
        String pageName = "";
        // The cases match the requestId values of the three BillboardType constants; any other
        // value tracks an empty page name.
        switch (rankType.requestId) {
            case 147:
                pageName = "学习圈-班级榜";
                break;
            case 157:
                pageName = "学习圈-口语PK榜";
                break;
            case 175:
                pageName = "学习圈-小红星榜";
                break;
        }
        AnalyticsTracker.getInstance().track(new String[]{"pageName", pageName});
    }

    @Override
    public void onSuccess(Request r, Response response) {
        if (response.isSuccess()) {
            // Responses are told apart by request type; the ranking type depends on rankType, so
            // it is compared against that first.
            if (r.getType() == rankType.requestId) {
                ArrayList<StudentRankEntity> list = (ArrayList<StudentRankEntity>)response.getData();
                // Lets the loading view show its empty message or hide itself, based on the list.
                loadingView.updateEmptyState(list, "暂无排行数据");
                if (list != null && list.size() != 0) {
                    splitRankList(list);
                    // The response can arrive after the fragment has detached, and binding needs
                    // the activity for inflation.
                    if (getActivity() != null) {
                        bindRankList();
                    }
                }
            } else if (r.getType() == ApiRegistry.PK_COURSE_ID_REQUEST) {
                hideLoadingDialog();
                PkCourseIdEntity entity = (PkCourseIdEntity) response.getData();
                if (entity.course_id == 0) {
                    toast("没有找到合适的关卡，暂时不能PK。叫上他一起练口语完成闯关吧！");
                } else {
                    LessonEntity lessonEntity = new LessonEntity();
                    lessonEntity.lesson_id = entity.course_id;
                    lessonEntity.star = 1;
                    // A PK against yourself loads the lesson through loadLesson; anyone else goes
                    // through loadLessonFrom with their uid.
                    if (selectedEntity.uid == OwnApplicationLike.getUserId()) {
                        ((ClassMainActivity)getActivity()).tipHelper.loadLesson(lessonEntity, 4);
                    } else {
                        ((ClassMainActivity)getActivity()).tipHelper.loadLessonFrom(lessonEntity, 3, selectedEntity.uid);
                    }
                }
            } else if (r.getType() == ApiRegistry.SHARE_CONFIG_REQUEST) {
                List<SocializeShareEntity> entities = (List<SocializeShareEntity>) response.getData();
                if (entities != null && entities.size() > 0) {
                    // A single share entry is shared directly; several go through the list
                    // variant.
                    if (entities.size() == 1) {
                        ShareHelper.shareEntityWithListener(entities.get(0), getActivity(), shareListener);
                    } else {
                        ShareHelper.shareListWithListener(entities, getActivity(), shareListener);
                    }
                }
            } else if (r.getType() == ApiRegistry.CONFIG_REQUEST) {
                SpokenConfigEntity entity = (SpokenConfigEntity)response.getData();
                // Matches the key requested in initComponentValue before showing the value as the
                // update tip.
                if (entity != null && entity.key_name.equals("ranking_list_update_time")) {
                    updateTip.setText(entity.value);
                    updateTip.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Ranking errors are shown in the loading view with its retry; praise errors stay
            // silent and any other type is toasted.
            if (r.getType() == rankType.requestId) {
                loadingView.showTip(response.getMessage());
            } else if (r.getType() != ApiRegistry.USER_PRAISE_REQUEST) {
                toast(response.getMessage());
            }
        }
        // Runs for every response, so a loading dialog from a PK or share request is always
        // closed.
        hideLoadingDialog();
    }

    // The first three go to the header; a class admin among the rest is moved to the top of the list
    private void splitRankList(ArrayList<StudentRankEntity> list) {
        // Copies the first up to three entries so topThree does not depend on the response list.
        topThree = new ArrayList<>(list.subList(0, Math.min(list.size(), 3)));
        // rankList is replaced only when more than three entries arrived; otherwise it keeps its
        // earlier contents.
        if (topThree.size() == 3 && list.size() > 3){
            ArrayList<StudentRankEntity> temp = new ArrayList<StudentRankEntity>(list);
            rankList = new ArrayList<>(temp.subList(3, temp.size()));
            for (StudentRankEntity entity : rankList) {
                if (entity.type == 2) {
                    adminEntity = entity;
                    // Breaking right after the removal avoids a ConcurrentModificationException
                    // from the for-each iterator. With five entries and the admin last, rankList
                    // goes from [4th, 5th] to [5th, 4th].
                    rankList.remove(entity);
                    break;
                }
            }
        }
        if (adminEntity != null) {
            rankList.add(0, adminEntity);
        }
    }

    @Override
    public void onFailure(Request r, String errorMsg) {
        hideLoadingDialog();
        // Praise failures are ignored, leaving the optimistic toggle from onClick in place.
        if (r.getType() == ApiRegistry.USER_PRAISE_REQUEST) {

        } else if (r.getType() == ApiRegistry.PK_COURSE_ID_REQUEST) {
            toast(errorMsg);
        } else if (r.getType() == rankType.requestId) {
            loadingView.showTip(errorMsg);
        } else {
            toast(errorMsg);
        }
    }

    /**
     * Under EventBus's naming convention this runs on the main thread, which makes the view
     * updates below valid.
     */
    public void onEventMainThread(TimeEvent event) {
        boolean changed = false;
        boolean finished = false;
        long uid = 0;
        // The event's time field carries the uid posted by the praise click.
        uid = event.time;
        finished = event.finished;
        // When the event comes from this fragment's own click, the entity is the same object
        // already toggled, so neither branch matches and only the refresh flag is set.
        for (StudentRankEntity entity : rankList) {
            if (entity.uid == uid) {
                if (entity.if_has_praise == 0 && finished) {
                    entity.if_has_praise = 1;
                    entity.praise_count ++;
                    changed = true;
                } else if (entity.if_has_praise == 1 && !finished) {
                    entity.if_has_praise = 0;
                    entity.praise_count --;
                    changed = true;
                } else {
                    changed = true;
                }
            }
        }
        TextView countText = null;
        // Podium entries have no adapter, so the matching slot's count view is found by index and
        // updated directly: index 0 is gold, 1 silver, 2 bronze.
        for (int i = 0; i < topThree.size(); i++) {
            StudentRankEntity student = topThree.get(i);
            if (student.uid == uid) {
                if (student.if_has_praise == 0 && finished) {
                    student.if_has_praise = 1;
                    student.praise_count ++;
                } else if (student.if_has_praise == 1 && !finished) {
                    student.if_has_praise = 0;
                    student.praise_count --;
                }

                if (i == 0) {
                    countText = (TextView)goldLayout.findViewById(R.id.tv_billboard_prise_count);
                } else if (i == 1) {
                    countText = (TextView)silverLayout.findViewById(R.id.tv_billboard_prise_count);
                } else {
                    countText = (TextView)bronzeLayout.findViewById(R.id.tv_billboard_prise_count);
                }
                if (countText != null) {
                    String praise = String.valueOf(student.praise_count);
                    praise = student.praise_count > 9999 ? String.valueOf(student.praise_count / 1000) + "K" : praise;
                    countText.setText(praise);
                    countText.setSelected(student.if_has_praise == 1);
                }
                break;
            }
        }

        // rankAdapter is null until the first successful bind.
        if (rankAdapter != null && changed) {
            rankAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the share SDK so a share started from this fragment can complete its
        // callbacks.
        UMShareAPI.get(getActivity()).onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Renders rankList below the header; the header is not part of its positions.
     */
    private class RankAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getEntity(position);
        }

        @Override
        public int getCount() {
            // Counts only rankList; the podium lives in the header.
            return rankList == null ? 0 : rankList.size();
        }

        public StudentRankEntity getEntity (int position) {
            return rankList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentView) {
            ViewHolder holder = null;

            // Standard view recycling: a new row is inflated only when none can be reused, and its
            // holder is kept in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mclass_billboard_item, parentView, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            bindView(position, holder);
            return convertView;
        }

        private void bindView(int position, ViewHolder holder) {
            Logger.debug("position", "position" + position);
            StudentRankEntity entity = getEntity(position);

            // Admin rows show no rank number, and a badge follows the name.
            boolean admin = getEntity(position).type == 2 ? true : false;

            if (admin) {
                holder.rankText.setVisibility(View.INVISIBLE);
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mclass_student_admin, 0);
            } else {
                holder.rankText.setVisibility(View.VISIBLE);
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // The admin row at the top has no rank, so the numbering starts one lower
            if (adminEntity != null) {
                // With no admin, position 0 is ranked 4 because three entries sit in the header.
                // With an admin at position 0, position 1 is ranked 4.
                holder.rankText.setText(String.valueOf(position + 3));
            } else {
                holder.rankText.setText(String.valueOf(position + 4));
            }


            if (!TextUtils.isEmpty(entity.image_url)) {
                holder.iconView.setImageURI(ImageLoader.toUri(entity.image_url));
            } else {
                holder.iconView.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
            }

            // Here masking needs more than two characters, so "Tom" becomes "T*m" while a
            // two-character name shows in full; a missing name falls back to the uid.
            if (TextUtils.isEmpty(OwnApplicationLike.getUserInfo().teacher_name) && !TextUtils.isEmpty(entity.user_name) && entity.user_name.length() > 2) {
                StringBuffer nameBuffer = new StringBuffer();
                nameBuffer.append(entity.user_name);
                nameBuffer.replace(1, 2, "*");
                holder.nameText.setText(nameBuffer.toString());
            } else {
                holder.nameText.setText(TextUtils.isEmpty(entity.user_name) ? String.valueOf(entity.uid) : entity.user_name);
            }

            String praise = String.valueOf(entity.praise_count);
            praise = entity.praise_count > 9999 ? String.valueOf(entity.praise_count / 1000) + "K" : praise;
            holder.praiseText.setText(praise);

            // Each branch sets its own size and drawables so a recycled row never keeps another
            // board's tip style.
            if (rankType == BillboardType.RANK_PK_WEEK) {
                holder.tipText.setText(Html.fromHtml("<font color='#FF6C00'>" + entity.pk_win_count + "</font><font color='#6F6F6F'>胜</font>"
                        + "<font color='#FF6C00'>" + entity.pk_lost_count + "</font><font color='#6F6F6F'>负</font>"));
                holder.tipText.setCompoundDrawables(null, null, null, null);
                holder.tipText.setTextSize(14);
            } else if (rankType == BillboardType.RANK_STAR_ALL) {
                holder.tipText.setTextSize(16);
                holder.tipText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mclass_billboard_red_star, 0, 0, 0);
                holder.tipText.setText(Html.fromHtml("<font color='#ff2f2e'>×" +entity.star_count+ "</font>"));
                holder.tipText.setCompoundDrawablePadding(0);
            } else {
                // Same gold_value divided by 100 as the podium, but as plain text without the
                // colour markup.
                holder.tipText.setText(String.valueOf(entity.gold_value / 100));
            }

            // As in the podium, each view carries its entity for onClick, so the list and the
            // header share one click path.
            holder.praiseText.setSelected(entity.if_has_praise == 1);
            holder.praiseText.setTag(entity);
            holder.praiseText.setOnClickListener(MclassBillboardFragment.this);
            holder.giftIcon.setTag(entity);
            holder.giftIcon.setOnClickListener(MclassBillboardFragment.this);
            holder.askGiftIcon.setTag(entity);
            holder.askGiftIcon.setOnClickListener(MclassBillboardFragment.this);
            holder.iconView.setTag(entity);
            holder.iconView.setOnClickListener(MclassBillboardFragment.this);
        }

        /**
         * Holds a row's views, injected once by id when the row is inflated.
         */
        public class ViewHolder{
            @ViewInject(R.id.tv_billboard_ranking)
            TextView rankText;
            @ViewInject(R.id.sdv_billboard_icon)
            SimpleDraweeView iconView;
            @ViewInject(R.id.tv_billboard_user_name)
            TextView nameText;
            @ViewInject(R.id.tv_billboard_tip)
            TextView tipText;
            @ViewInject(R.id.tv_billboard_prise_count)
            TextView praiseText;
            @ViewInject(R.id.iv_billboard_gift)
            ImageView giftIcon;
            @ViewInject(R.id.iv_billboard_ask_gift)
            ImageView askGiftIcon;

            ViewHolder(View view) {
                ViewUtils.inject(this, view);
            }
        }
    }

    /**
     * Each constant pairs a group id with the request type of its ranking; the constructor takes
     * the group id first and the request id second.
     */
    public enum BillboardType {
        RANK_GOLD_ALL(1, 147),
        RANK_PK_WEEK(2, 157),
        RANK_STAR_ALL(1, 175);

        public int requestId;
        public int groupId;

        BillboardType (int groupId, int id) {
            this.requestId = id;
            this.groupId = groupId;
        }
    }
}
