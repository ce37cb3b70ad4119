/*
 * Shows a full-screen dimmed dialog that lights up to four stars one after another, shows a
 * caption image chosen by the star count, and plays a completion sound, or a pity sound when there
 * are no stars. newInstance stores the count and the flags as arguments; onCreate reads them and
 * creates the Handler that times the stars. onCreateDialog inflates and injects the views and then
 * runs initComponentEvent and initComponentValue, which load the sounds, animate the stars and set
 * up the buttons. With buttons the dialog cannot be cancelled and each button calls its optional
 * listener and then dismisses; without buttons, a tap anywhere dismisses it.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.ui.shinebutton.ShineButton;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;
import zhl.common.utils.DisplayUtils;

public class ScoreStarFragment extends BaseDialogFragment implements SoundPool.OnLoadCompleteListener {
    @ViewInject(R.id.ib_star_txt)
    ImageView starTextImage;
    @ViewInject(R.id.iv_star1)
    ShineButton star1;
    @ViewInject(R.id.iv_star2)
    ShineButton star2;
    @ViewInject(R.id.iv_star3)
    ShineButton star3;
    @ViewInject(R.id.iv_star4)
    ShineButton star4;
    @ViewInject(R.id.ll_stars)
    LinearLayout starsLayout;
    @ViewInject(R.id.ll_context)
    LinearLayout contextLayout;
    @ViewInject(R.id.ll_bottom_buttons)
    LinearLayout bottomButtons;
    @ViewInject(R.id.bt_negative)
    TextView negativeButton;
    @ViewInject(R.id.bt_positive)
    TextView positiveButton;
    FrameLayout rootView;

    private String positiveText, negativeText;
    private int starCount;
    private boolean hasButton;
    private Handler handler;
    private boolean landscape;
    private View.OnClickListener positiveListener, negativeListener;
    private SoundPool soundPool;
    private int completeSoundId;
    private int pitySoundId;

    private Dialog dialog;

    public static ScoreStarFragment newInstance(int starCount, boolean ifHasButton, boolean landscape) {
        ScoreStarFragment f = new ScoreStarFragment();
        Bundle args = new Bundle();
        args.putInt("starCount", starCount);
        args.putBoolean("ifHasButton", ifHasButton);
        args.putBoolean("isLandscape", landscape);
        f.setArguments(args);
        // With buttons the user must pick one, so the fragment is made non-cancelable.
        f.setCancelable(!ifHasButton);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasButton = getArguments().getBoolean("ifHasButton");
        landscape = getArguments().getBoolean("isLandscape");
        starCount = getArguments().getInt("starCount");
        // A Handler with no arguments binds to the looper of the calling thread, so the star
        // runnables run on the thread that ran onCreate.
        handler = new Handler();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.dim_dialog);
            // The layout's root must be a FrameLayout, or this cast fails.
            rootView = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.score_star_ft, null);
            dialog.setContentView(rootView);
            dialog.getWindow().setGravity(Gravity.CENTER);
            // The window is sized to the screen width and height that CommonUtils reports.
            dialog.getWindow().getAttributes().width = CommonUtils.getScreenWidth(getContext());
            dialog.getWindow().getAttributes().height = CommonUtils.getScreenHeight(getContext());
            // Injection must come before the two init calls, since both use the injected views.
            ViewUtils.inject(this, dialog.getWindow().getDecorView());
            initComponentEvent();
            initComponentValue();
        }
        return dialog;
    }

    @Override
    public void initComponentEvent() {
        // The root view gets a tap-to-dismiss listener only when there are no buttons.
        if (!hasButton) {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    @Override
    public void initComponentValue() {
        if (landscape) {
            ViewGroup.LayoutParams layoutParams = contextLayout.getLayoutParams();
            // In landscape the content column is narrowed to 320 dp.
            layoutParams.width = DisplayUtils.dip2px(getContext(), 320.0F);
            contextLayout.setLayoutParams(layoutParams);
        }
        // This SoundPool plays at most one stream at a time, on the system audio stream.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        soundPool.setOnLoadCompleteListener(this);
        pitySoundId = soundPool.load(getContext(), R.raw.pity, 1);
        completeSoundId = soundPool.load(getContext(), R.raw.lesson_complete, 1);
        updateStars();
        setupButtons();
    }

    private void updateStars() {
        // The stars are disabled so taps cannot toggle them; only the delayed setChecked calls
        // light them.
        star1.setEnabled(false);
        star2.setEnabled(false);
        star3.setEnabled(false);
        star4.setEnabled(false);

        star1.setRootView(rootView);
        star2.setRootView(rootView);
        star3.setRootView(rootView);
        star4.setRootView(rootView);

        // Each threshold that is met overwrites the caption, so the highest one reached wins. For
        // example, 3 stars sets good, then great, then perfect, which remains, and checks stars 1
        // to 3 at 50, 100 and 150 ms. A count above 4 behaves like 4.
        if (starCount == 0) {
            starTextImage.setBackgroundResource(R.drawable.star_pity_txt);
        } else {
            if (starCount >= 1) {
                starTextImage.setBackgroundResource(R.drawable.star_good_txt);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        star1.setChecked(true, true);
                    }
                }, 50);
            }
            if (starCount >= 2) {
                starTextImage.setBackgroundResource(R.drawable.star_great_txt);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        star2.setChecked(true, true);
                    }
                }, 100);
            }
            if (starCount >= 3) {
                starTextImage.setBackgroundResource(R.drawable.star_perfect_txt);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        star3.setChecked(true, true);
                    }
                }, 150);
            }
            if (starCount >= 4) {
                starTextImage.setBackgroundResource(R.drawable.star_excellent_txt);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        star4.setChecked(true, true);
                    }
                }, 200);
            }
        }
    }

    private void setupButtons() {
        // Texts given through the setters before the views existed are applied here.
        if (hasButton) {
            bottomButtons.setVisibility(View.VISIBLE);
            if (positiveText != null) {
                positiveButton.setText(positiveText);
            }
            if (negativeText != null) {
                negativeButton.setText(negativeText);
            }
            positiveButton.setOnClickListener(this);
            negativeButton.setOnClickListener(this);
            // With buttons, neither back presses nor outside touches close the dialog.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    public void setNegativeListener(View.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public void setPositiveListener(View.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }


    @Override
    public void onClick(View v) {
        // Each button first runs its own listener, if one is set, and then dismisses; clicks with
        // any other id are ignored.
        switch (v.getId()) {
            case R.id.bt_negative:
                if (negativeListener != null) {
                    negativeListener.onClick(v);
                }
                dismiss();
                break;
            case R.id.bt_positive:
                if (positiveListener != null) {
                    positiveListener.onClick(v);
                }
                dismiss();
                break;
        }
    }

    /**
     * Stores the text for setupButtons and, if the views are already injected, applies it at once.
     */
    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
        if (positiveButton != null) {
            positiveButton.setText(this.positiveText);
        }
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
        if (negativeButton != null) {
            negativeButton.setText(this.negativeText);
        }
    }


    @Override
    public void onDestroy() {
        soundPool.release();
        soundPool.setOnLoadCompleteListener(null);
        super.onDestroy();
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // This runs once for each of the two loaded samples; it ignores sampleId and status and
        // picks the sound from starCount alone.
        if (starCount > 0) {
            this.soundPool.play(completeSoundId, 1, 1, 0, 0, 1);
        } else {
            this.soundPool.play(pitySoundId, 1, 1, 0, 0, 1);
        }
    }
}
