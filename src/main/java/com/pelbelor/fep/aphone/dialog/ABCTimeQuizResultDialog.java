/*
 * Shows the result of one answered quiz question in a dimmed dialog: the question title above a
 * list of lettered options, with the correct option and the user's wrong pick colored and marked
 * by icons. The entity goes into the fragment arguments in newInstance and is read back in
 * onCreate. It is bound to the views only after onCreateDialog has inflated the layout and
 * injected them. The close icon dismisses the dialog, and so does a touch outside it.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeQuizEntity;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

import zhl.common.base.BaseDialogFragment;

public class ABCTimeQuizResultDialog extends BaseDialogFragment {
    /**
     * Argument key under which newInstance stores the serialized entity and from which onCreate
     * reads it back.
     */
    public static final String RESULT_KEY = "KEY_RESULT";

    @ViewInject(R.id.tv_stem)
    TextView stemText;
    @ViewInject(R.id.rv_option)
    RecyclerView optionList;
    @ViewInject(R.id.iv_close)
    ImageView closeButton;

    private Dialog dialog;
    private ABCTimeQuizEntity quizResult;

    public static ABCTimeQuizResultDialog newInstance(ABCTimeQuizEntity quizResult) {
        ABCTimeQuizResultDialog dialog = new ABCTimeQuizResultDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable(RESULT_KEY, quizResult);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The field stays null when no arguments were set, and initComponentValue dereferences
            // it, so the dialog has to be created through newInstance.
            quizResult = (ABCTimeQuizEntity)bundle.getSerializable(RESULT_KEY);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The built Dialog is cached in the field, so a later call returns it without inflating or
        // binding the views again.
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.dim_dialog);
            dialog.setContentView(R.layout.dialog_quiz_result);
            dialog.setCanceledOnTouchOutside(true);

            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Injection fills the annotated view fields from the inflated layout. The two init
                // calls depend on it and run only when the dialog has a window.
                ViewUtils.inject(this, window.getDecorView());
                initComponentValue();
                initComponentEvent();
            }
        }
        return dialog;
    }

    @Override
    public void initComponentValue() {
        stemText.setText(quizResult.title);
        initOptions();
    }

    private void initOptions() {
        OptionAdapter adapter = new OptionAdapter(quizResult.arrows);
        optionList.setLayoutManager(new LinearLayoutManager(getContext()));
        optionList.setAdapter(adapter);
    }

    @Override
    public void initComponentEvent() {
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
        }
    }

    private class OptionAdapter extends BaseQuickAdapter<ABCTimeQuizEntity.ArrowEntity, BaseViewHolder> {
        /**
         * Labels follow layout position: position 0 gets "A" and position 5 gets "F". A seventh or
         * later option gets an empty label instead of indexing past the array.
         */
        String[] LABELS = {"A", "B", "C", "D", "E", "F"};

        public OptionAdapter(@Nullable List<ABCTimeQuizEntity.ArrowEntity> data) {
            super(R.layout.item_quiz_result_option, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, ABCTimeQuizEntity.ArrowEntity item) {
            helper.setText(R.id.tv_label, LABELS.length > helper.getLayoutPosition() ? LABELS[helper.getLayoutPosition()] : "")
                    .setText(R.id.tv_option, item.title);
            TextView tvOption = helper.getView(R.id.tv_option);
            // The correct option is tested first, so a right pick shows only the correct style.
            // The wrong style applies only when the chosen id belongs to an option that is not the
            // answer.
            if (item.is_answer == 1) {
                tvOption.setTextColor(ContextCompat.getColor(ABCTimeQuizResultDialog.this.getContext(), R.color.quiz_option_correct_color));
                tvOption.setCompoundDrawables(null, null, createResultIcon(1), null);
            } else if (item.id == quizResult.result_arrow_id) {
                tvOption.setTextColor(ContextCompat.getColor(ABCTimeQuizResultDialog.this.getContext(), R.color.quiz_option_wrong_color));
                tvOption.setCompoundDrawables(null, null, createResultIcon(0), null);
            } else {
                // Rows are recycled, so this neutral branch has to reset both the color and the
                // icon, or a marking from an earlier row would carry over.
                tvOption.setTextColor(ContextCompat.getColor(ABCTimeQuizResultDialog.this.getContext(), R.color.book_text_color));
                tvOption.setCompoundDrawables(null, null, null, null);
            }
        }

        /**
         * Maps 1 to the correct icon and 0 to the wrong icon. Any other value returns null, which
         * setCompoundDrawables treats as no icon.
         */
        private Drawable createResultIcon(int isCorrect) {
            Drawable drawable = null;
            switch (isCorrect) {
                case 0:
                    drawable = ContextCompat.getDrawable(ABCTimeQuizResultDialog.this.getContext(), R.drawable.ic_quiz_result_option_wrong);
                    // setCompoundDrawables draws with the drawable's own bounds, so a 48 by 48
                    // pixel box is set here; a freshly loaded drawable has empty bounds.
                    drawable.setBounds(0, 0, 48, 48);
                    break;
                case 1:
                    drawable = ContextCompat.getDrawable(ABCTimeQuizResultDialog.this.getContext(), R.drawable.ic_quiz_result_option_correct);
                    drawable.setBounds(0, 0, 48, 48);
                    break;
            }
            return drawable;
        }
    }
}
