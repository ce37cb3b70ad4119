/*
 * Shows the outcome of one PK match, identified by the result id and PK user id passed in the
 * intent. initComponentValue reads the extras and sets button visibility by entry path and by
 * whether the PK user is the current user. It then requests the result, signed with a hash of
 * "pkUserId_resultId". On success the entity is kept in result, and showPkResult, posted through
 * handler, fills in avatars, scores, coins and win marks. The click handlers read that same result
 * to replay or move lessons through LessonLauncher, open the detail screen, or share, and a
 * completed share grants an award.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.dao.LessonDao;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonPKResultEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.AwardUtil;
import com.pelbelor.fep.aphone.util.LessonLauncher;
import com.pelbelor.fep.aphone.util.ShareContentFactory;
import com.pelbelor.fep.aphone.util.ShareListener;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.share.ShareHelper;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.HashUtils;
import zhl.common.utils.Logger;

public class SpokenPkResultActivity extends ForegroundStatActivity implements RequestCallback
{
    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;

    private static final String EXTRA_RESULT_ID = "pkResultId";
    private static final String EXTRA_PK_U_ID = "pkUId";
    private static final String EXTRA_IS_PK_IN = "is_pk_in";

    private boolean isWinner;
    private LessonPKResultEntity result;
    /**
     * -1 means no result id was passed, in which case no request is made.
     */
    private int resultId;
    private ShareListener shareListener;
    private boolean isPkIn;
    /**
     * The user who started the PK, compared with the current user id to choose which buttons and
     * which result image to show.
     */
    private long pkUserId;

    /**
     * Launches lessons for the again and move actions; it is released and cleared in onDestroy.
     */
    public LessonLauncher presenter;

    @ViewInject(R.id.rl_title)
    private RelativeLayout titleBar;
    @ViewInject(R.id.ib_back)
    private TextView backButton;
    @ViewInject(R.id.bt_pk_result)
    private Button pkResultButton;
    @ViewInject(R.id.bt_return)
    private Button returnButton;
    @ViewInject(R.id.bt_pk_again)
    private Button againButton;
    @ViewInject(R.id.bt_share)
    private Button shareButton;
    @ViewInject(R.id.sdv_pk_result_user)
    private SimpleDraweeView userAvatar;
    @ViewInject(R.id.iv_win_icon)
    private ImageView winIcon;
    @ViewInject(R.id.iv_rival_win_icon)
    private ImageView rivalWinIcon;
    @ViewInject(R.id.tv_result_coin)
    private TextView resultCoin;
    @ViewInject(R.id.tv_user_name)
    private TextView userName;
    @ViewInject(R.id.tv_user_score)
    private TextView userScore;
    @ViewInject(R.id.sdv_pk_result_rival)
    private SimpleDraweeView rivalAvatar;
    @ViewInject(R.id.tv_rival_coin)
    private TextView rivalCoin;
    @ViewInject(R.id.tv_rival_name)
    private TextView rivalName;
    @ViewInject(R.id.tv_rival_score)
    private TextView rivalScore;
    @ViewInject(R.id.iv_result_image)
    private ImageView resultImage;
    @ViewInject(R.id.v_last_space)
    private View lastSpace;
    @ViewInject(R.id.v_table_suit)
    private View tableSuit;
    @ViewInject(R.id.tv_emigrated)
    private TextView emigratedText;
    @ViewInject(R.id.ll_btns)
    private LinearLayout buttonLayout;

    public static void start(Context context, int resultId, long pkUId, boolean isPkIn)
    {
        Intent intent = new Intent(context, SpokenPkResultActivity.class);
        intent.putExtra(EXTRA_RESULT_ID, resultId);
        intent.putExtra(EXTRA_PK_U_ID, pkUId);
        intent.putExtra(EXTRA_IS_PK_IN, isPkIn);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spoken_pk_result_activity);

        ViewUtils.inject(this);
        presenter = new LessonLauncher(this);

        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent()
    {
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        againButton.setOnClickListener(this);
        pkResultButton.setOnClickListener(this);
        returnButton.setOnClickListener(this);
        emigratedText.setOnClickListener(this);

        // Only a completed share grants the PK share award; starting one does nothing.
        shareListener = new ShareListener()
        {
            @Override
            public void onStart(SHARE_MEDIA platform)
            {
            }

            @Override
            public void onResult(SHARE_MEDIA platform)
            {
                AwardUtil.grantAward(AwardUtil.AwardType.PK_SHARE, 0, 0);
            }
        };
    }

    @Override
    public void initComponentValue()
    {
        resultId = getIntent().getIntExtra(EXTRA_RESULT_ID, -1);
        isPkIn = getIntent().getBooleanExtra(EXTRA_IS_PK_IN, false);
        pkUserId = getIntent().getLongExtra(EXTRA_PK_U_ID, 0);

        if (DisplayUtils.isTablet(this)) {
            tableSuit.setVisibility(View.VISIBLE);
        }

        loadingView.init(new RequestLoadingView.OnRetryListener()
        {
            @Override
            public void onRetry()
            {
                // The sign is the hash of pkUserId and resultId joined by an underscore; for
                // example, 42 and 7 give the hash of "42_7". A hashing failure here leaves the
                // sign empty.
                String sign = "";
                try {
                    sign = HashUtils.hash(pkUserId + "_" + resultId);
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
                loadingView.showLoadingDefault();
                execute(RequestFactory.create(ApiRegistry.PK_RESULT_REQUEST, resultId, sign), SpokenPkResultActivity.this);
            }
        });

        // Without a result id, no request is sent and the loading view is left as it is.
        if (resultId != -1) {
            String sign = "";
            try {
                sign = HashUtils.hash(pkUserId + "_" + resultId);
            } catch ( Exception e ) {
                // A hashing failure on first load shows a toast and finishes the screen.
                e.printStackTrace();
                toast("初始化数据失败，请重试！");
                finish();
            }
            loadingView.showLoadingDefault();
            execute(RequestFactory.create(ApiRegistry.PK_RESULT_REQUEST, resultId, sign), this);
        }

        // Coming from a PK shows the return button and drops the trailing spacer; otherwise the
        // return button is hidden.
        if (!isPkIn) {
            returnButton.setVisibility(View.GONE);
        }
        else {
            lastSpace.setVisibility(View.GONE);
        }

        // When the result belongs to another user, the share and detail buttons are removed along
        // with the spacer.
        if(pkUserId != OwnApplicationLike.getUserId())
        {
            lastSpace.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            pkResultButton.setVisibility(View.GONE);
        }

    }

    private void showPkResult()
    {
        // Only if_win 1 counts as a win, so a draw (-1) also sets isWinner false until the draw
        // override below.
        isWinner = result.if_win == 1 ? true : false;

        // Type 2 hides the whole button row; any other type shows the move-to-another-lesson text.
        if (result.type == 2) {
            buttonLayout.setVisibility(View.INVISIBLE);
            pkResultButton.setVisibility(View.INVISIBLE);
        }
        else {
            emigratedText.setVisibility(View.VISIBLE);
        }

        // Runs after the type check, so non-members lose the again and move actions even when the
        // type showed them.
        if (OwnApplicationLike.getUserInfo().memberInfo == null || OwnApplicationLike.getUserInfo().memberInfo.member_type < 3) {
            againButton.setVisibility(View.GONE);
            emigratedText.setVisibility(View.GONE);
        }

        if (DisplayUtils.isEmpty(result.pk_avatar_url)) {
            userAvatar.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
        }
        else {
            userAvatar.setImageURI(ImageLoader.toUri(result.pk_avatar_url));
        }

        if (TextUtils.isEmpty(result.be_pk_avatar_url)) {
            rivalAvatar.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
        }
        else {
            rivalAvatar.setImageURI(ImageLoader.toUri(result.be_pk_avatar_url));
        }
        winIcon.setVisibility(isWinner ? View.VISIBLE : View.INVISIBLE);
        rivalWinIcon.setVisibility(isWinner ? View.INVISIBLE : View.VISIBLE);
        // The win image shows when the PK user won and is the current user, or did not win and is
        // someone else. For example, if_win 0 with a pkUserId other than the current user shows
        // the win image.
        resultImage.setImageResource(((isWinner && pkUserId == OwnApplicationLike.getUserId()) || (!isWinner && pkUserId != OwnApplicationLike.getUserId())) ? R.drawable.spoken_pk_result_win : R.drawable.spoken_pk_result_lose);
        // A draw overrides both win icons and the image chosen just above.
        if (result.if_win == -1) {//平局
            winIcon.setVisibility(View.INVISIBLE);
            rivalWinIcon.setVisibility(View.INVISIBLE);
            resultImage.setImageResource(R.drawable.spoken_pk_result_equal);
        }

        userName.setText(result.pk_user_name);

        rivalName.setText(result.be_pk_user_name);
        // Scores are divided by 100 with integer division; for example, 8750 shows 87.
        rivalScore.setText(Html.fromHtml("<big>" + String.valueOf(result.be_pk_score / 100) + "</big> 分"));
        userScore.setText(Html.fromHtml("<big>" + String.valueOf(result.pk_score / 100) + "</big> 分"));
        // A win shows pk_get_gold on both sides, a loss uses be_pk_get_gold, and a draw shows
        // be_pk_get_gold unsigned on both. For example, pk_get_gold 500 gives "+5" and "-5".
        if (result.if_win == 1) {
            resultCoin.setText("胜利 +" + result.pk_get_gold / 100);
            rivalCoin.setText("失败 -" + result.pk_get_gold / 100);
        }
        else if (result.if_win == 0) {
            resultCoin.setText("失败 -" + (result.be_pk_get_gold / 100));
            rivalCoin.setText("胜利 +" + (result.be_pk_get_gold / 100));
        }
        else
        {
            resultCoin.setText(result.be_pk_get_gold / 100 + "");
            rivalCoin.setText(result.be_pk_get_gold / 100 + "");
        }

        // A null en_text hides the detail button.
        if (result.en_text == null) {
            pkResultButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch ( v.getId() )
        {
            case R.id.ib_back:
                finish();
                break;
            case R.id.bt_pk_again://当前关卡pk
            {
                Logger.log("courseeeId", result.lesson_id + "\'");
                // Lessons come only from the local LessonDao, which the record list fills when a
                // result is opened from there. If the lesson is missing, the user is told to load
                // it and nothing launches.
                LessonEntity lesson = LessonDao.getInstance().getLesson(result.lesson_id);
                if (lesson == null) {
                    toast("关卡信息未加载，请先加载关卡信息");
                    return;
                }
                // Passes mode 3 to LessonLauncher; the move action below passes 2.
                presenter.loadLesson(lesson, 3);
            }
            break;
            case R.id.tv_emigrated:
                //迁移到其他关卡
                LessonEntity lesson = LessonDao.getInstance().getLesson(result.lesson_id);
                if (lesson == null) {
                    toast("关卡信息未加载，请先加载关卡信息");
                    return;
                }
                presenter.loadLesson(lesson, 2);
                break;
            case R.id.bt_pk_result:
                // Passes the whole result entity, including the pk_id stamped in onSuccess.
                SpokenPkResultDetailActivity.start(this, result, true);
                break;
            case R.id.bt_return:
                finish();
                break;
            case R.id.bt_share:
                ShareHelper.shareEntityWithListener(ShareContentFactory.buildResultShare(resultId, result.if_win, result.lesson_title), this, shareListener);
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        if (presenter != null) {
            presenter.release();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSuccess(Request request, Response response)
    {
        if (response.isSuccess()) {
            switch ( request.getType() )
            {
                case ApiRegistry.PK_RESULT_REQUEST:
                    result = ( LessonPKResultEntity )response.getData();
                    // Stamps the requested id onto the entity so the detail screen and later
                    // actions carry it.
                    result.pk_id = resultId;
                    // result is assigned only here, so the click handlers that read it depend on
                    // this response having arrived.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showPkResult();
                            loadingView.hideAll();
                        }
                    });

                    break;
            }
        }
        else {
            // Both non-success and failure show the tip in the loading view, whose retry resends
            // the request with a freshly computed sign.
            loadingView.showTip(response.getMessage());
        }
        hideLoadingDialog();
    }

    @Override
    public void onFailure(Request request, String errorMsg)
    {
        loadingView.showTip(errorMsg);
        hideLoadingDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to UMShareAPI so the share SDK can complete share flows
        // started from this screen.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
