/*
 * Fills a ListView with homework rows and reuses recycled row views through a holder kept in the
 * view's tag. Each row shows a kind flag, a gold amount, a bonus title or a fallback text, a
 * deadline, and the teacher's tips. A voice icon is added when any teacher comment has an audio
 * URL. Tapping the tips opens TeacherHintMessageDialog with the comment list and the tips.
 */
package com.pelbelor.fep.aphone.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.dialog.TeacherHintMessageDialog;
import com.pelbelor.fep.aphone.entity.HomeworkEntity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

public class HomeworkAdapter extends BaseAdapter {

    private List<HomeworkEntity> homeworks;

    private FragmentActivity activity;

    public HomeworkAdapter(List<HomeworkEntity> homeworks, FragmentActivity activity) {
        this.homeworks = homeworks;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A null list gives no rows.
        return homeworks == null ? 0 : homeworks.size();
    }

    @Override
    public Object getItem(int position) {
        return getHomework(position);
    }

    public HomeworkEntity getHomework(int position) {
        return homeworks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HomeworkViewHolder holder;
        // A new view and holder are made only when the ListView has no view to reuse; otherwise
        // the holder comes from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_homework, parent, false);
            holder = new HomeworkViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HomeworkViewHolder) convertView.getTag();
        }
        final HomeworkEntity homework = getHomework(position);
        // Kind 4 gets the out-of-school tag, and every other kind gets the school tag.
        holder.kindFlag.setImageResource(homework.homework_kind != 4 ? R.drawable.homework_school_tag : R.drawable.homework_outschool_tag);
        // The gold value is divided by 100 and shown with a leading plus sign.
        holder.goldText.setText("+" + homework.gold / 100);
        holder.titleText.setText(TextUtils.isEmpty(homework.bouns_gold) ? "暂无智慧币奖励" : homework.bouns_gold);
        holder.endTimeText.setText(TextUtils.isEmpty(homework.end_time_str) ? "" : "作业截止日期：" + homework.end_time_str);

        // Default text is written into the entity itself, so later binds and the click handler see
        // it too. Because of that, the blank check in the click handler can only pass for tips
        // made of whitespace.
        if (TextUtils.isEmpty(homework.teacher_tips)) {
            homework.teacher_tips = "英语老师给你布置以下的作业要认真完成哦！";
        }
        holder.tipsText.setText("老师留言：" + homework.teacher_tips);
        // Cleared first, because a reused view may still show the voice icon of another row.
        holder.tipsText.setCompoundDrawables(null, null, null, null);
        if (homework.teacher_comment_list != null && homework.teacher_comment_list.size() > 0) {
            for (int i = 0; i < homework.teacher_comment_list.size(); i++) {
                if (homework.teacher_comment_list.get(i).audio_url.length() > 0) {
                    Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.homework_voice_icon);
                    // setCompoundDrawables draws nothing useful without bounds, so they are set to
                    // the drawable's minimum size.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    holder.tipsText.setCompoundDrawables(drawable, null, null, null);
                    // One comment with audio is enough to show the icon.
                    break;
                }
            }
        }
        holder.tipsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens unless both the tips and the comment are blank after trimming.
                if (TextUtils.isEmpty(homework.teacher_tips.trim()) && TextUtils.isEmpty(homework.teacher_comment.trim())) {
                    //无老师点评
                } else {
                    TeacherHintMessageDialog.newInstance(homework.teacher_comment_list,homework.teacher_tips).showDialog(activity);
                }
            }
        });
        return convertView;
    }

    /**
     * xUtils fills the fields from the row layout by their view ids.
     */
    class HomeworkViewHolder {

        @ViewInject(R.id.iv_flag)
        ImageView kindFlag;

        @ViewInject(R.id.tv_gold)
        TextView goldText;

        @ViewInject(R.id.tv_title)
        TextView titleText;

        @ViewInject(R.id.tv_end_time)
        TextView endTimeText;

        @ViewInject(R.id.tv_tips)
        TextView tipsText;

        public HomeworkViewHolder(View view) {
            ViewUtils.inject(this, view);
        }
    }
}
