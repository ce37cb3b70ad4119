/*
 * Shows a small top-aligned confirmation dialog after a gift request, with its image and text
 * chosen by an integer type passed in through newInstance. onCreateDialog builds the window once,
 * injects the views and then fills them. Tapping the image closes it, and so does a touch outside.
 */
package com.pelbelor.fep.aphone.fragment.mclass;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;

public class GiftRequestSuccessDialogFt extends BaseDialogFragment {
    private static final String ARG_TYPE = "TYPE";
    @ViewInject(R.id.iv_success_image)
    ImageView successImage;

    @ViewInject(R.id.tv_success_tip)
    TextView successTip;

    private Dialog dialog;


    private int type;

    public static GiftRequestSuccessDialogFt newInstance(final int type) {

        Bundle args = new Bundle();

        args.putInt(ARG_TYPE, type);

        GiftRequestSuccessDialogFt fragment = new GiftRequestSuccessDialogFt();

        fragment.setArguments(args);

        return fragment;
    }

    public GiftRequestSuccessDialogFt() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            // A missing TYPE argument falls back to 1, the only type initComponentValue fills in;
            // any other type keeps the layout's own image and text.
            type = getArguments().getInt(ARG_TYPE, 1);
            dialog = new Dialog(getActivity(), R.style.TalkPauseDialog);
            dialog.setContentView(R.layout.gift_request_success_dialog_ft);
            // Anchored at the top centre and moved down by 180 dp converted to pixels;
            // setAttributes then applies the changed y offset.
            dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.y = CommonUtils.dpToPx(getContext(), 180.0F);
            dialog.getWindow().setAttributes(params);
            dialog.setCanceledOnTouchOutside(true);
            // Views are injected from the decor view before the two init methods run, because both
            // of them use these views.
            ViewUtils.inject(this, dialog.getWindow().getDecorView());
            initComponentEvent();
            initComponentValue();
        }
        return dialog;
    }

    @Override
    public void initComponentEvent() {
        // The image doubles as the close control; onClick dismisses on its id.
        successImage.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        if (type == 1) {
            successImage.setImageResource(R.drawable.mclass_gift_ask_success_bg);
            successTip.setText("请求已发送");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_success_image:
                dismiss();
                break;
            default:
                break;
        }
    }
}
