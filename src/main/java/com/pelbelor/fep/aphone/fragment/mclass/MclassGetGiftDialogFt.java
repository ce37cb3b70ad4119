/*
 * Shows a large dialog that displays a gift image and plays an audio clip, both resolved from ids
 * through AppConfig paths and passed in through newInstance. onCreate reads the ids and the close
 * flag from the arguments before onCreateDialog builds the window. initComponentValue then starts
 * the Fresco image load and the audio, and reveals the close button either at once or after two
 * seconds. The view's aspect ratio follows the decoded image once it arrives. The close button
 * dismisses the dialog and the back key cancels it, but outside touches do nothing.
 */
package com.pelbelor.fep.aphone.fragment.mclass;

import android.app.Dialog;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;
import zhl.common.utils.DisplayUtils;

public class MclassGetGiftDialogFt extends BaseDialogFragment {
    private long imageId;

    private long audioId;

    /**
     * When true, the close button appears only after a 2000 ms delay; when false, it is shown at
     * once.
     */
    private boolean hideClose;

    private Dialog dialog;

    @ViewInject(R.id.iv_close)
    private ImageView closeButton;

    @ViewInject(R.id.sdv_get_gift)
    private SimpleDraweeView giftImage;


    public static MclassGetGiftDialogFt newInstance(long imageID, long audioId, boolean isHideClose) {
        MclassGetGiftDialogFt fragment = new MclassGetGiftDialogFt();
        Bundle bundle = new Bundle();
        bundle.putLong("imageId", imageID);
        bundle.putLong("audioId", audioId);
        bundle.putBoolean("isHideClose", isHideClose);
        fragment.setArguments(bundle);
        return fragment;
    }

    public MclassGetGiftDialogFt() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateDialog, so these values are ready when initComponentValue
        // uses them; missing keys read as 0 and false.
        imageId = getArguments().getLong("imageId");
        audioId = getArguments().getLong("audioId");
        hideClose = getArguments().getBoolean("isHideClose");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.TalkPauseDialog);
            dialog.setContentView(R.layout.mclass_get_gift_dialog);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            // The window is 50 dp smaller than the display in each direction; on a 1080 x 1920 px
            // screen where 50 dp is 150 px, it is 930 x 1770.
            dialog.getWindow().getAttributes().width = getResources().getDisplayMetrics().widthPixels - DisplayUtils.dip2px(getContext(), 50.0F);
            dialog.getWindow().getAttributes().height = getResources().getDisplayMetrics().heightPixels - DisplayUtils.dip2px(getContext(), 50.0F);
            ViewUtils.inject(this, dialog.getWindow().getDecorView());
            initComponentEvent();
            initComponentValue();
        }
        return dialog;
    }


    @Override
    public void initComponentEvent() {
        closeButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        BaseControllerListener controllerListener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
                // Fresco passes the image info as Object, and the cast gives access to the decoded
                // width and height.
                ImageInfo info = (ImageInfo) imageInfo;
                updateAspectRatio(id, info, animatable);
            }

            public void updateAspectRatio(
                    String id,
                    @Nullable ImageInfo imageInfo,
                    @Nullable Animatable animatable) {

                if (imageInfo != null) {
                    // Width over height fixes the view's shape to the image, so a 600 x 400 image
                    // gives 1.5; null info leaves the ratio unchanged.
                    giftImage.setAspectRatio((imageInfo.getWidth() * 1.0f / imageInfo.getHeight()));
                }
            }
        };
        // setAutoPlayAnimations starts animated images as soon as they have loaded.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(ImageLoader.toUri(AppConfig.getImagePath(imageId)))
                .setControllerListener(controllerListener)
                .setAutoPlayAnimations(true)
                .build();
        giftImage.setController(controller);

        // Audio starts while the dialog is being built, alongside the image load, through the
        // shared MediaPlayerController instance.
        MediaPlayerController.getInstance().playFileWithDuration(AppConfig.getAudioPath(audioId), 0, null);

        if (hideClose) {
            // handler inherited from BaseDialogFragment
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeButton.setVisibility(View.VISIBLE);
                }
            }, 2000L);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            default:
                break;
        }
    }
}
