/*
 * Looks up the cardinal and ordinal text of a whole number from 0 to 100 typed by the user, and
 * lets either result be copied to the clipboard. Each edit reaches afterTextChanged, which cancels
 * any pending search and posts the current text to handler with an 800 ms delay, so only the last
 * value typed in a burst is looked up. handler parses the text. If the number is in range it fills
 * and shows the result views; otherwise it toasts the allowed range. In both cases it hides the
 * soft keyboard. The copy buttons read back whatever the result views show, and onDestroyView
 * drops any search still waiting so none runs after the views are gone.
 */
package com.pelbelor.fep.aphone.fragment.study;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.NumberTexts;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseFragment;

/**
 * 便利工具-数字查询fragment
 *
 */
public class StudyToolsSearchFragment extends BaseFragment implements TextWatcher {

    /**
     * Argument key under which newInstance stores the entity and onCreate reads it back.
     */
    private static final String KEY_TYPE = "keyType";
    /**
     * Message code for the delayed search; removeMessages uses it to cancel a search that has not
     * run yet.
     */
    private static final int MSG_SEARCH = 100;

    @ViewInject(R.id.et_search)
    EditText searchInput;
    @ViewInject(R.id.tv_cardinals)
    TextView cardinalsText;
    @ViewInject(R.id.tv_ordinals)
    TextView ordinalsText;
    @ViewInject(R.id.tv_num)
    TextView numText;
    @ViewInject(R.id.ll_cardTitle)
    LinearLayout cardTitleLayout;
    @ViewInject(R.id.ll_ordinalTitle)
    LinearLayout ordinalTitleLayout;
    @ViewInject(R.id.tv_copyCard)
    TextView copyCardButton;
    @ViewInject(R.id.tv_copyOrdinal)
    TextView copyOrdinalButton;

    private CourseCatalogEntity entity;
    private InputMethodManager inputMethodManager;
    private ClipboardManager clipboardManager;

    /**
     * The entity goes through the arguments Bundle rather than a constructor, so it is restored
     * when the framework recreates the fragment.
     */
    public static StudyToolsSearchFragment newInstance(CourseCatalogEntity entity) {
        StudyToolsSearchFragment fragment = new StudyToolsSearchFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_TYPE, entity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            entity = (CourseCatalogEntity) getArguments().getSerializable(KEY_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_study_tools_search, container, false);
        ViewUtils.inject(this, view);
        initComponentEvent();
        initComponentValue();
        return view;
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        // The starting value and its results are written before the TextWatcher is added, so this
        // setText does not schedule a search.
        searchInput.setText("1");
        cardinalsText.setText(NumberTexts.cardinalOf(1));
        ordinalsText.setText(NumberTexts.ordinalOf(1));
        searchInput.addTextChangedListener(this);
        // Kept for afterTextChanged, handler and onHiddenChanged, which all hide the keyboard
        // through it.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        copyCardButton.setOnClickListener(this);
        copyOrdinalButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each case copies the trimmed text its result view currently shows; an empty view gives
        // the failure toast instead of an empty clip.
        switch (v.getId()) {
            case R.id.tv_copyCard:
                String cardText = cardinalsText.getText().toString().trim();
                if (!TextUtils.isEmpty(cardText)) {
                    ClipData clip = ClipData.newPlainText("Label", cardText);
                    clipboardManager.setPrimaryClip(clip);
                    toast("复制" + cardText + "成功");
                } else {
                    toast("复制失败");
                }
                break;
            case R.id.tv_copyOrdinal:
                String ordinalText = ordinalsText.getText().toString().trim();
                if (!TextUtils.isEmpty(ordinalText)) {
                    ClipData clip = ClipData.newPlainText("Label", ordinalText);
                    clipboardManager.setPrimaryClip(clip);
                    toast("复制" + ordinalText + "成功");
                } else {
                    toast("复制失败");
                }
                break;
        }
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
        // Read by both copy branches of onClick; it is set inside onCreateView, before any click
        // can arrive.
        clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Cancelling first turns typing into a debounce: typing 4 then 2 within 800 ms drops the
        // pending "4" search, and only "42" is looked up.
        handler.removeMessages(MSG_SEARCH);
        if (!TextUtils.isEmpty(s)) {
            Message msg = Message.obtain();
            msg.obj = s.toString();
            msg.what = MSG_SEARCH;
            // 延时处理，让用户有足够的时间把输入框数字输完整
            handler.sendMessageDelayed(msg, 800);
        } else {
            // Cleared input hides the titles, results and number instead of looking anything up;
            // any pending search was already cancelled above.
            cardTitleLayout.setVisibility(View.INVISIBLE);
            ordinalTitleLayout.setVisibility(View.INVISIBLE);
            cardinalsText.setVisibility(View.INVISIBLE);
            ordinalsText.setVisibility(View.INVISIBLE);
            numText.setVisibility(View.INVISIBLE);
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    /**
     * Built with the no-argument constructor, so messages run on the Looper of the thread that
     * creates the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_SEARCH) {
                String str = (String) msg.obj;
                int num;
                if (!TextUtils.isEmpty(str)) {
                    // Integer.valueOf reads the text as a decimal int; the range check then keeps
                    // 0 to 100, so 150 only shows the toast and leaves the previous result on
                    // screen.
                    num = Integer.valueOf(str);
                    if (num >= 0 && num <= 100) {
                        cardinalsText.setText(NumberTexts.cardinalOf(num));
                        ordinalsText.setText(NumberTexts.ordinalOf(num));
                        numText.setText("" + num);
                        cardTitleLayout.setVisibility(View.VISIBLE);
                        ordinalTitleLayout.setVisibility(View.VISIBLE);
                        cardinalsText.setVisibility(View.VISIBLE);
                        ordinalsText.setVisibility(View.VISIBLE);
                        numText.setVisibility(View.VISIBLE);
                    } else {
                        toast("请输入0~100的整数");
                    }
                }
                // 隐藏软键盘
                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A show/hide transaction does not destroy the view, so the keyboard is hidden here
        // explicitly.
        if (hidden) {
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes a queued search so handleMessage never touches the views or getView() after they
        // are destroyed.
        handler.removeMessages(MSG_SEARCH);
        super.onDestroyView();
    }

}
