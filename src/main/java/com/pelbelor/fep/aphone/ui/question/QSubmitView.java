/*
 * Shows a numbered grid with one cell per question, plus a submit button. setData supplies the
 * list and schema. In Schema_Show_Result each cell is green or red by the answer's if_right;
 * otherwise it is green when can_submit is set and gray when not. Tapping a cell posts
 * QUESTION_GO_PAGE with its zero-based index, and submit posts QUESTION_SUBMIT with a new
 * QStateEntity, both on EventBus for subscribers to handle. The adapter reads the outer questions
 * and schema fields directly, so setData must run before the grid is populated.
 */
package com.pelbelor.fep.aphone.ui.question;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.event.QuestionActionEvent;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

public class QSubmitView extends FrameLayout implements View.OnClickListener
{
    @ViewInject(R.id.grid_view) private GridView gridView;
    @ViewInject(R.id.btn_submit) private Button submitButton;

    private QuestionSubmitAdapter adapter;
    private List<QInfoEntity> questions;
    private QSchema schema;

    public QSubmitView(Context context)
    {
        super(context);
        init(context);
    }

    public QSubmitView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public QSubmitView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        LayoutInflater.from(context).inflate(R.layout.question_submit_view, this, true);

        // In the layout editor init stops before injection, so gridView, submitButton and adapter
        // stay null there.
        if (isInEditMode())
            return;
        ViewUtils.inject(this);
        bindListeners();
        createAdapter();
    }

    private void bindListeners()
    {
        submitButton.setOnClickListener(this);
    }

    private void createAdapter()
    {
        // Created once and reused. It holds no data of its own.
        adapter = new QuestionSubmitAdapter(getContext());
    }

    public void setData(List<QInfoEntity> data, QSchema schema)
    {
        questions = data;
        this.schema = schema;
        // Submit starts enabled and is turned off by the first question whose answer cannot be
        // submitted. An empty list leaves it enabled.
        submitButton.setEnabled(true);

        for (QInfoEntity entity : questions)
        {
            if (!entity.getUserAnswer().can_submit)
            {
                submitButton.setEnabled(false);
                break;
            }
        }

        if (questions != null)
        {
            // Setting the adapter again makes the grid reread the current list and schema.
            gridView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        // Nothing in this class makes the submit button visible again.
        if (this.schema == QSchema.Schema_Show_Result)
            submitButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btn_submit:
            // A new, empty state entity carries no data set here.
            QStateEntity state = new QStateEntity();
            de.greenrobot.event.EventBus.getDefault().post(
                    new QuestionActionEvent(QuestionActionEvent.QuestionActionType.QUESTION_SUBMIT, state));
            break;
        }
    }

    public class QuestionSubmitAdapter extends BaseAdapter implements OnClickListener
    {
        private LayoutInflater inflater;

        @Override
        public Object getItem(int position)
        {
            return getQuestionEntity(position);
        }

        public QuestionSubmitAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return questions.size();
        }

        public QInfoEntity getQuestionEntity(int position)
        {
            return questions.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Button subView;
            if (convertView == null)
            {
                // The inflated view's Button is kept in its tag, so recycled cells skip
                // findViewById.
                convertView = inflater.inflate(R.layout.question_submit_view_item, null);
                subView = (Button) convertView.findViewById(R.id.btn_submit);
                convertView.setTag(subView);
            }
            else
            {
                subView = (Button) convertView.getTag();
            }
            QInfoEntity info = getQuestionEntity(position);
            if (schema == QSchema.Schema_Show_Result)
            {
                if (info.getUserAnswer().if_right == 1)
                    subView.setBackgroundResource(R.drawable.question_submit_green_btn);
                else
                    subView.setBackgroundResource(R.drawable.question_submit_red_btn);
            }
            else if (info.getUserAnswer().can_submit)
                subView.setBackgroundResource(R.drawable.question_submit_green_btn);
            else
                subView.setBackgroundResource(R.drawable.question_submit_gray_btn);
            // The label is 1-based while the id is 0-based. Position 0 shows "1" and has id 0.
            subView.setText((position + 1) + "");
            // The view id carries the position to onClick, replacing the id from the item layout.
            subView.setId(position);
            subView.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View v)
        {
            // Reads back the position that getView stored as the id.
            int pos = v.getId();
            de.greenrobot.event.EventBus.getDefault().post(
                    new QuestionActionEvent(QuestionActionEvent.QuestionActionType.QUESTION_GO_PAGE, pos));
        }
    }
}
