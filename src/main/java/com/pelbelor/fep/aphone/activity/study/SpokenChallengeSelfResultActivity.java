/*
 * Shows the result of a solo spoken challenge, setting the current score against the user's own
 * highest score. start packs both scores, a win flag and the lesson into intent extras, and
 * initComponentValue reads them back with -1 as the default. showChallengeResult then fills the
 * avatars, names, scores, win icons, result image and coin labels. The again button relaunches the
 * same lesson through LessonLauncher, which onDestroy releases.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.LessonLauncher;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.utils.DisplayUtils;

/**
 * Description: 口语单挑界面
 */

public class SpokenChallengeSelfResultActivity extends ForegroundStatActivity {
    /**
     * These keys are shared by start and initComponentValue; changing one side without the other
     * silently yields the -1 or null defaults.
     */
    private static final String KEY_HIGHEST_SCORE = "HIGHTEST_SCORE";
    private static final String KEY_CHALLENGE_SCORE = "CHALLENGE_SCORE";
    private static final String KEY_IS_WIN = "is_win";
    private static final String KEY_LESSON_ENTITY = "LESSON_ENTITY";
    @ViewInject(R.id.ib_back)
    TextView backButton;
    @ViewInject(R.id.rl_title)
    RelativeLayout titleLayout;
    @ViewInject(R.id.v_table_suit)
    View tableSuitView;

    @ViewInject(R.id.sdv_pk_result_user)
    SimpleDraweeView userAvatar;

    @ViewInject(R.id.iv_win_icon)
    ImageView userWinIcon;

    @ViewInject(R.id.tv_result_coin)
    TextView userCoinText;

    @ViewInject(R.id.tv_user_name)
    TextView userNameText;

    @ViewInject(R.id.tv_user_score)
    TextView userScoreText;

    @ViewInject(R.id.sdv_pk_result_rival)
    SimpleDraweeView rivalAvatar;

    @ViewInject(R.id.tv_rival_coin)
    TextView rivalCoinText;

    @ViewInject(R.id.tv_rival_name)
    TextView rivalNameText;

    @ViewInject(R.id.tv_rival_score)
    TextView rivalScoreText;

    @ViewInject(R.id.iv_rival_win_icon)
    ImageView rivalWinIcon;

    @ViewInject(R.id.iv_result_image)
    ImageView resultImage;

    @ViewInject(R.id.bt_pk_again)
    Button againButton;

    /**
     * lessonEntity is read back with getSerializableExtra and cast to LessonEntity, so the extra
     * must stay under KEY_LESSON_ENTITY.
     */
    public static void start(Context context, LessonEntity lessonEntity, int highestScore, int curScore,
                             int is_win) {
        Intent intent = new Intent(context, SpokenChallengeSelfResultActivity.class);
        intent.putExtra(KEY_HIGHEST_SCORE, highestScore);
        intent.putExtra(KEY_CHALLENGE_SCORE, curScore);
        intent.putExtra(KEY_IS_WIN, is_win);
        intent.putExtra(KEY_LESSON_ENTITY, lessonEntity);
        context.startActivity(intent);
    }

    /**
     * Created in onCreate, used only by the again button, then released and nulled in onDestroy.
     */
    public LessonLauncher challengeHelper;

    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;

    private int highestScore;
    private int challengeScore;
    private int winState;
    private LessonEntity lessonEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spoken_challenge_result_activity);

        ViewUtils.inject(this);
        ViewUtils.inject(this);
        challengeHelper = new LessonLauncher(this);

        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        againButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        // A missing extra becomes -1, so a missing win flag takes the equal-result path in
        // showChallengeResult.
        highestScore = getIntent().getIntExtra(KEY_HIGHEST_SCORE, -1);
        challengeScore = getIntent().getIntExtra(KEY_CHALLENGE_SCORE, -1);
        winState = getIntent().getIntExtra(KEY_IS_WIN, -1);
        lessonEntity = (LessonEntity) getIntent().getSerializableExtra(KEY_LESSON_ENTITY);
        // The extra view is shown only on tablets and keeps its layout visibility otherwise.
        if (DisplayUtils.isTablet(this)) {
            tableSuitView.setVisibility(View.VISIBLE);
        }
        showChallengeResult();
    }

    private void showChallengeResult() {
        if (DisplayUtils.isEmpty(OwnApplicationLike.getUserInfo().avatar_url)) {
            userAvatar.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
            rivalAvatar.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
        } else {
            userAvatar.setImageURI(ImageLoader.toUri(OwnApplicationLike.getUserInfo().avatar_url));
            rivalAvatar.setImageURI(ImageLoader.toUri(OwnApplicationLike.getUserInfo().avatar_url));
        }

        // winState 1 gives the rival side, which holds the current score, the win icon and win
        // image; 0 gives the highest-score side the icon and the lose image; -1 hides both icons
        // and shows the equal image.
        rivalWinIcon.setVisibility(winState == 1 ? View.VISIBLE : View.INVISIBLE);
        userWinIcon.setVisibility(winState == 1 ? View.INVISIBLE : View.VISIBLE);
        resultImage.setImageResource(winState == 1 ? R.drawable.spoken_pk_result_win : R.drawable.spoken_pk_result_lose);
        if (winState == -1) {
            userWinIcon.setVisibility(View.INVISIBLE);
            rivalWinIcon.setVisibility(View.INVISIBLE);
            resultImage.setImageResource(R.drawable.spoken_pk_result_equal);
        }
        // The left slot is labelled as the historic best, and the right slot shows the user's real
        // name, or the user id when the name is empty.
        userNameText.setText("历史最高分");
        rivalNameText.setText(TextUtils.isEmpty(OwnApplicationLike.getUserInfo().real_name) ? String.valueOf(OwnApplicationLike.getUserId()) : OwnApplicationLike.getUserInfo().real_name);
        // Scores arrive in hundredths and are shown with one decimal and an enlarged number, e.g.
        // 8550 becomes 85.5 followed by 分.
        rivalScoreText.setText(Html.fromHtml("<big>" + String.format("%.1f", challengeScore * 1f / 100f)
                + "</big> 分"));
        userScoreText.setText(Html.fromHtml("<big>" + String.format("%.1f", highestScore * 1f / 100f)
                + "</big> 分"));

        // The coin label appears only on the winning side; -1 and any other value hide both
        // labels.
        if (winState == 1) {
            userCoinText.setVisibility(View.GONE);
            rivalCoinText.setVisibility(View.VISIBLE);
        } else if (winState == 0) {
            userCoinText.setVisibility(View.VISIBLE);
            rivalCoinText.setVisibility(View.GONE);
        } else {
            rivalCoinText.setVisibility(View.GONE);
            userCoinText.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.bt_pk_again:
                // Reloads the lesson taken from the intent; a missing extra leaves lessonEntity
                // null here.
                challengeHelper.loadLesson(lessonEntity, 4);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The null check and reset keep release from running twice for the same launcher.
        if (challengeHelper != null) {
            challengeHelper.release();
            challengeHelper = null;
        }
        super.onDestroy();
    }


}
