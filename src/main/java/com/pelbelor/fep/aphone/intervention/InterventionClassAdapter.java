/*
 * Binds tutoring class records into list rows, showing organization, course, class name, class
 * number, teacher and creator. The base adapter's hooks route here: createViewHolder builds a
 * ClassViewHolder whose fields are injected from the row view, and bindItem casts the holder and
 * item before delegating to bindClass. Each text field falls back to 暂无 when its value is empty.
 */
package com.pelbelor.fep.aphone.intervention;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.adapter.BaseListAdapter;
import com.pelbelor.fep.aphone.entity.StudentTutoringEntity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

public class InterventionClassAdapter extends BaseListAdapter {

    public InterventionClassAdapter(Context context) {
        super(context);
    }

    public void bindClass(ClassViewHolder holder, StudentTutoringEntity item, int position, View convertView) {
        holder.schoolName.setText(TextUtils.isEmpty(item.organization_name) ? "暂无" : item.organization_name);
        holder.courseName.setText(TextUtils.isEmpty(item.tutoring_course_name) ? "暂无" : item.tutoring_course_name);
        holder.className.setText(TextUtils.isEmpty(item.class_name) ? "暂无" : item.class_name);
        holder.classCode.setText(TextUtils.isEmpty("" + item.class_no) ? "暂无" : "" + item.class_no);
        holder.teacherName.setText(TextUtils.isEmpty(item.teacher_name) ? "暂无" : item.teacher_name);
        holder.classCreator.setText(TextUtils.isEmpty(item.admin_user_name) ? "暂无" : item.admin_user_name);
    }


    @Override
    public int getLayoutId() {
        return R.layout.item_intervention_class;
    }

    static class ClassViewHolder extends ItemViewHolder {
        @ViewInject(R.id.tv_my_school_name)
        TextView schoolName;
        @ViewInject(R.id.tv_course_name)
        TextView courseName;
        @ViewInject(R.id.tv_my_class_name)
        TextView className;
        @ViewInject(R.id.tv_my_class_code)
        TextView classCode;
        @ViewInject(R.id.tv_my_teacher_name)
        TextView teacherName;
        @ViewInject(R.id.tv_my_class_creator)
        TextView classCreator;


        public ClassViewHolder(View rootView) {
            super(rootView);
            // Populates every @ViewInject field by finding its id under rootView, so the ids above
            // have to be present in the row layout.
            ViewUtils.inject(this, rootView);
        }
    }


    @Override
    public void bindItem(ItemViewHolder holder, Object item, int position, View convertView) {
        // These casts assume the holder came from createViewHolder and the item is a
        // StudentTutoringEntity; any other type throws ClassCastException.
        bindClass((ClassViewHolder) holder, (StudentTutoringEntity) item, position, convertView);

    }

    @Override
    public ItemViewHolder createViewHolder(View view) {
        // Delegates to createHolder, which returns the concrete ClassViewHolder type that
        // bindClass expects.
        return createHolder(view);
    }

    public ClassViewHolder createHolder(View rootView) {
        return new ClassViewHolder(rootView);
    }
}
