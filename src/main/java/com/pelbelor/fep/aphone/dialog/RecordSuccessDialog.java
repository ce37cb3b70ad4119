/*
 * Shows a non-cancelable dialog at the top of the window that plays one of two animated images,
 * depending on whether the score reaches the pass mark, and pops the score in with a scale
 * animation. newInstanceWithScore stores the layout flag and the score as arguments, and onCreate
 * reads them back. onCreateDialog builds the dialog once: it picks the cross-screen or normal
 * layout, injects the views, and then initComponentEvent calls showScore. When the dialog appears,
 * both score texts are cleared and the listener is told; when it closes, the listener is told and
 * both image controllers are detached.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Movie;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.image.loader.ImageLoader;

import java.io.InputStream;

import zhl.common.base.BaseDialogFragment;

public class RecordSuccessDialog extends BaseDialogFragment {

    private static final String SCORE_KEY = "KEY_SCORE";
    private static final String CROSS_SCREEN_KEY = "KEY_IS_CROSS_SCREEN";
    /**
     * Scores below 70 take the low branch of showScore; 70 and above take the high branch.
     */
    private static final int PASS_SCORE = 70;

    /**
     * These views are filled by ViewUtils.inject in onCreateDialog and stay null until then, which
     * is why every use checks for null.
     */
    @ViewInject(R.id.sdv_success_high)
    SimpleDraweeView highImage;
    @ViewInject(R.id.sdv_success_low)
    SimpleDraweeView lowImage;
    @ViewInject(R.id.tv_score_high)
    TextView highScoreText;
    @ViewInject(R.id.tv_score_low)
    TextView lowScoreText;

    private boolean crossScreen;

    /**
     * This stays 0 when the fragment comes from newInstance(), so showScore then takes the low
     * branch.
     */
    private int score;

    private RecordSuccessListener listener;
    /**
     * The dialog is cached so that repeated onCreateDialog calls return the same instance and
     * never rebuild the views.
     */
    private Dialog dialog;
    private View contentView;

    public static RecordSuccessDialog newInstance() {
        return new RecordSuccessDialog();
    }

    /**
     * For example, (false, 85) stores both values; onCreate restores them, the normal layout is
     * inflated and the high image is played.
     */
    public static RecordSuccessDialog newInstanceWithScore(boolean isCrossScreen, int score) {
        RecordSuccessDialog dialog = new RecordSuccessDialog();
        Bundle args = new Bundle();
        args.putBoolean(CROSS_SCREEN_KEY, isCrossScreen);
        args.putInt(SCORE_KEY, score);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance() creates the dialog without arguments
        if (getArguments() != null) {
            crossScreen = getArguments().getBoolean(CROSS_SCREEN_KEY);
            score = getArguments().getInt(SCORE_KEY);
        }
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflating, injecting and loading the images happen only on the first call.
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.recorder_dialog);
            if (crossScreen) {
                contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_recorder_cross_success, null);
            } else {
                contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_recorder_success, null);
            }
            dialog.setContentView(contentView);
            // Back presses do not close the dialog; it closes through the delayed runnable in
            // showScore or through a caller.
            dialog.setCancelable(false);
            // The texts are emptied on show so the score appears only when the animated image is
            // ready and sets it.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (lowScoreText != null) {
                        lowScoreText.setText("");
                    }
                    if (highScoreText != null) {
                        highScoreText.setText("");
                    }

                    if (listener != null) {
                        // Here dialog is the DialogInterface parameter, which hides the cached
                        // field.
                        listener.onShow(dialog);
                    }
                }
            });
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Wrap-content size plus top gravity keeps the dialog small and pinned to the top of
            // the screen.
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            window.setGravity(Gravity.TOP);
            // Injection must come before initComponentEvent, because showScore needs the injected
            // views.
            ViewUtils.inject(this, window.getDecorView());
            initComponentEvent();
            initComponentValue();
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    /**
     * Score 65 is below 70, so the high views are hidden and the low ones shown, and
     * recorder_success_low is loaded through Fresco. When the final image is set and is animated,
     * it starts, the text shows 65, and the dialog dismisses itself after the image's full
     * duration.
     */
    public void showScore(final int score) {
        this.score = score;
        if (score < PASS_SCORE) {
            if (highScoreText != null) {
                highScoreText.setVisibility(View.GONE);
            }
            if (highImage != null) {
                highImage.setVisibility(View.GONE);
            }
            if (lowScoreText != null) {
                lowScoreText.setVisibility(View.VISIBLE);
            }
            if (lowImage != null) {
                lowImage.setVisibility(View.VISIBLE);
                // This local listener hides the listener field, so the callbacks here never reach
                // RecordSuccessListener.
                BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        onImageReady(id, imageInfo, animatable);
                    }

                    public void onImageReady(String id, ImageInfo imageInfo, final Animatable animatable) {
                        // A null animatable means the image is not animated; then no score text is
                        // set and no auto-dismiss is scheduled.
                        if (animatable != null) {
                            // For example, a 2000 ms image scales the text in over 1000 ms and
                            // schedules the dismiss at 2000 ms.
                            final int gifDuration = getGifDuration(R.drawable.recorder_success_low);
                            animatable.start();
                            if (lowScoreText != null) {
                                lowScoreText.setText("" + score);
                                // The text grows from zero to full size around a pivot at 60% of
                                // its own width and height.
                                ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.6f, Animation.RELATIVE_TO_SELF, 0.6f);
                                animation.setDuration(gifDuration / 2);
                                lowScoreText.startAnimation(animation);
                            }
                            // A duration of 0 schedules no dismiss, so the dialog stays until
                            // something else closes it.
                            if (gifDuration > 0) {
                                lowImage.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The dismiss runs only while the animation is still
                                        // running and the fragment still has a fragment manager,
                                        // which dismiss() uses.
                                        if (animatable.isRunning() && getFragmentManager() != null) {
                                            animatable.stop();
                                            RecordSuccessDialog.this.dismiss();
                                        }
                                    }
                                }, gifDuration);
                            }
                        }
                    }

                };
                // The controller listener is attached before setController, so onFinalImageSet
                // fires for this load.
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(ImageLoader.getResourceUri(R.drawable.recorder_success_low)).setControllerListener(listener).build();
                lowImage.setController(controller);
            }
        } else {
            // This branch mirrors the low branch, using the high views and the
            // recorder_success_high resource.
            if (lowScoreText != null) {
                lowScoreText.setVisibility(View.GONE);
            }
            if (lowImage != null) {
                lowImage.setVisibility(View.GONE);
            }
            if (highScoreText != null) {
                highScoreText.setVisibility(View.VISIBLE);
            }
            if (highImage != null) {
                highImage.setVisibility(View.VISIBLE);
                BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        onImageReady(id, imageInfo, animatable);
                    }

                    public void onImageReady(String id, ImageInfo imageInfo, final Animatable animatable) {
                        if (animatable != null) {
                            // The timing is the same as in the low branch, but it is read from the
                            // high image.
                            final int gifDuration = getGifDuration(R.drawable.recorder_success_high);
                            animatable.start();
                            if (highScoreText != null) {
                                highScoreText.setText("" + score);
                                ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.6f, Animation.RELATIVE_TO_SELF, 0.6f);
                                animation.setDuration(gifDuration / 2);
                                highScoreText.startAnimation(animation);
                            }
                            if (gifDuration > 0) {
                                highImage.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (animatable.isRunning() && getFragmentManager() != null) {
                                            animatable.stop();
                                            RecordSuccessDialog.this.dismiss();
                                        }
                                    }
                                }, gifDuration);
                            }
                        }
                    }

                };
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(ImageLoader.getResourceUri(R.drawable.recorder_success_high)).setControllerListener(listener).build();
                highImage.setController(controller);
            }
        }
    }

    /**
     * Opens the drawable as a raw stream, decodes it with Movie and returns the animation length
     * in milliseconds.
     */
    private int getGifDuration(int resId) {
        Movie movie;
        InputStream inputStream = getResources().openRawResource(resId);
        movie = Movie.decodeStream(inputStream);
        int duration = movie.duration();
        return duration;
    }

    /**
     * Setting null controllers detaches the loaded images from both views; onDismiss calls this.
     */
    public void clearImages() {
        if (lowImage != null) {
            lowImage.setController(null);
        }
        if (highImage != null) {
            highImage.setController(null);
        }
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        // The animation load starts here, during dialog creation, using the score from the
        // arguments.
        showScore(score);
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is notified before the images are cleared and before the base class handles
        // the dismiss.
        if (listener != null) {
            listener.onDismiss(dialog);
        }
        clearImages();
        super.onDismiss(dialog);
    }

    public void setListener(RecordSuccessListener listener) {
        this.listener = listener;
    }

    public interface RecordSuccessListener {
        void onDismiss(DialogInterface dialog);

        void onShow(DialogInterface dialog);
    }
}
