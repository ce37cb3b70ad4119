/*
 * Collects one custom tag from the user and hands it back to the activity that started this one
 * for a result. start launches it with REQUEST_ADD_TAG. onCreate injects the views, then wires the
 * back and add clicks and a text watcher that updates the hint as the trimmed length passes
 * TAG_MAX_LENGTH. On add, the trimmed text is checked again (non-empty, at most TAG_MAX_LENGTH
 * characters) and returned under KEY_TAG with RESULT_OK. Back finishes with no result.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.ui.normal.EditText;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;

public class AddUserTagActivity extends BaseActivity
{

    /**
     * 自定义标签最大长度
     */
    private final int TAG_MAX_LENGTH = 8;

    @ViewInject(R.id.et_input_tag)
    EditText tagInput;
    @ViewInject(R.id.tv_hint)
    TextView hintView;
    @ViewInject(R.id.tv_back)
    TextView backView;
    @ViewInject(R.id.tv_add)
    TextView addView;

    /**
     * The caller matches this code in onActivityResult and reads the tag from the result Intent
     * under KEY_TAG.
     */
    public static final int REQUEST_ADD_TAG = 101;
    public static final String KEY_TAG = "key_tag";

    public static void start(BaseActivity activity)
    {
        Intent intent = new Intent(activity,AddUserTagActivity.class);
        activity.startActivityForResult(intent,REQUEST_ADD_TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_tag);
        // Injection must run before initComponentEvent and initComponentValue, because both
        // dereference the annotated views.
        ViewUtils.inject(this);

        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent()
    {
        super.initComponentEvent();

        backView.setOnClickListener(this);
        addView.setOnClickListener(this);
    }

    @Override
    public void initComponentValue()
    {
        super.initComponentValue();

        tagInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: 11 trimmed characters give length 11, so the hint is formatted with 8
                // and the overflow 3. At 8 or fewer, the default hint is restored.
                String tag = s.toString().trim();
                int length = tag.length();
                if (length > TAG_MAX_LENGTH)
                {
                    hintView.setText(getString(R.string.input_tag_limit_hint,TAG_MAX_LENGTH,length - TAG_MAX_LENGTH));
                }
                else
                {
                    hintView.setText(R.string.add_user_tag_more_limit);
                }
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);

        switch (v.getId())
        {
            case R.id.tv_back:
            {
                finish();
                break;
            }
            case R.id.tv_add:
            {
                // Validation is repeated here because the watcher only changes the hint and does
                // not stop input beyond the limit.
                String tag = tagInput.getText().toString().trim();
                if (TextUtils.isEmpty(tag))
                {
                    toast("自定义标签不能为空");
                    return;
                }

                if (tag.length() > TAG_MAX_LENGTH)
                {
                    toast("自定义标签最多" + TAG_MAX_LENGTH + "个字");
                    return;
                }

                Intent data = new Intent();
                data.putExtra(KEY_TAG,tag);
                // Only this path sets a result. Leaving through tv_back keeps the default result,
                // so the caller receives no tag.
                setResult(Activity.RESULT_OK,data);
                finish();
                break;
            }
        }
    }
}
