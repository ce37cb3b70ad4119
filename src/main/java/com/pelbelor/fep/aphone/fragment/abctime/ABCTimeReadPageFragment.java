/*
 * Shows one book page as a picture plus text, side by side or stacked depending on the page's
 * orientation code, and highlights the text word by word in step with the page's timing data. The
 * page arrives in the arguments bundle. Read mode changes come as ModeEvent on the EventBus, which
 * is registered while the view exists. advanceHighlight colors one word, remembers where it ended
 * and posts a delayed message to itself for the next word. The chain runs through handler until
 * the words or the text run out or resetHighlight clears it.
 */
package com.pelbelor.fep.aphone.fragment.abctime;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookPageEntity;
import com.pelbelor.fep.aphone.entity.abctime.LrcWordEntity;
import com.pelbelor.fep.aphone.event.ModeEvent;
import com.pelbelor.gjyy.aphone.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zhl.common.base.BaseFragment;

public class ABCTimeReadPageFragment extends BaseFragment
{
	private static final String PAGE_KEY = "PAGE";
	/**
	 * Message codes for handler; any code other than MSG_HIGHLIGHT resets the highlight.
	 */
	private static final int MSG_RESET = 0;
	private static final int MSG_HIGHLIGHT = 1;
	
	@ViewInject(R.id.ll_horizontal) LinearLayout horizontalContainer;
	@ViewInject(R.id.sdv_left) SimpleDraweeView leftImage;
	@ViewInject(R.id.et_right) EditText rightEditText;
	@ViewInject(R.id.ll_vertical) LinearLayout verticalContainer;
	@ViewInject(R.id.sdv_top) SimpleDraweeView topImage;
	@ViewInject(R.id.et_bottom) EditText bottomEditText;
	
	private ABCTimeBookPageEntity page;
	
	/** 高亮图层*/
	private ForegroundColorSpan highlightSpan;
	/**
	 * Positions in the first section's word list and in page_content; both return to 0 on reset so
	 * the next run starts at the first word.
	 */
	private int wordIndex = 0;
	private int charOffset = 0;
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_HIGHLIGHT:
					advanceHighlight();
					break;
				default:
					resetHighlight();
			}
		}
	};
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment ABCTimeReadPageFragment.
	 */
	public static ABCTimeReadPageFragment newInstance(ABCTimeBookPageEntity page)
	{
		ABCTimeReadPageFragment fragment = new ABCTimeReadPageFragment();
		Bundle args = new Bundle();
		args.putSerializable(PAGE_KEY, page);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			page = (ABCTimeBookPageEntity)getArguments().getSerializable(PAGE_KEY);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_abctime_read_page, container, false);
		ViewUtils.inject(this, view);
		// Registered here and unregistered in onDestroyView, so mode events only reach a fragment
		// whose views exist.
		EventBus.getDefault().register(this);
		initComponentEvent();
		initComponentValue();
		
		return view;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Clears pending highlight steps so no timed message edits the text while the page is
		// paused.
		resetHighlight();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void initComponentEvent()
	{
	}
	
	/**
	 * 初始化Component
	 */
	@Override
	public void initComponentValue()
	{
		applyLayout();
	}
	
	/**
	 * 设置布局
	 */
	private void applyLayout()
	{
		//方向属于以下值时使用横向布局,否则使用竖向布局
		if (page.orientation == 1 || page.orientation == 2 || page.orientation == 8 || page.orientation == 9 ||
				page.orientation == 11 || page.orientation == 12)
		{
			showHorizontalLayout();
		}
		else
		{
			showVerticalLayout();
		}
	}
	
	/**
	 * 获取编辑框
	 *
	 * @return 当前布局中显示文字的编辑框
	 */
	private EditText currentEditText()
	{
		//如果绑定了新的view,请在此补充
		return page.orientation == 1 || page.orientation == 2 || page.orientation == 8 || page.orientation == 9 ||
				page.orientation == 11 || page.orientation == 12
				? rightEditText
				: bottomEditText;
	}
	
	/**
	 * 上面是图片,下面是文字
	 */
	private void showVerticalLayout()
	{
		horizontalContainer.setVisibility(View.GONE);
		verticalContainer.setVisibility(View.VISIBLE);
		// Both layouts exist in the fragment layout; the unused container is set to GONE so it
		// takes no space.
		topImage.setImageURI(page.picUri);
		bottomEditText.setText(page.page_content);
	}
	
	/**
	 * 左侧是图片,右侧是文字
	 */
	private void showHorizontalLayout()
	{
		verticalContainer.setVisibility(View.GONE);
		horizontalContainer.setVisibility(View.VISIBLE);
		leftImage.setImageURI(page.picUri);
		rightEditText.setText(page.page_content);
	}
	
	/**
	 * 配合阅读模式
	 */
	public void onEventMainThread(ModeEvent event)
	{
		// Only events for this page's number are handled. Mode 0 clears the highlight, and mode 1
		// highlights the next word from the current position and schedules the ones after it.
		if (event == null || event.value != page.page_no)
		{
			return;
		}
		if (event.mode == 0)
		{
			resetHighlight();
		}
		else if (event.mode == 1)
		{
			advanceHighlight();
		}
	}
	
	//region 高亮
	
	/**
	 * 高亮,设置一个计时时间,循环修改
	 */
	private void advanceHighlight()
	{
		if (page.lrc_page != null)
		{
			if (wordIndex >= page.lrc_page.sections.get(0).words.size() || charOffset >= page.page_content.length())
			{
				resetHighlight();
			}
			
			LrcWordEntity word = page.lrc_page.sections.get(0).words.get(wordIndex);
			// Pattern.quote makes the word match literally, so a period or question mark in the
			// word text is not read as regex syntax.
			Matcher matcher = Pattern.compile(Pattern.quote(word.word_text)).matcher(page.page_content);
			// A fresh span string on each step means only the current word carries color and
			// earlier words lose it.
			SpannableString spannableString = new SpannableString(page.page_content);
			
			// Searching from charOffset makes repeated words highlight in reading order. A word
			// that is not found leaves charOffset unchanged, but wordIndex still advances.
			if (matcher.find(charOffset))
			{
				highlightSpan = new ForegroundColorSpan(Color.parseColor("#F82B44"));
				spannableString.setSpan(highlightSpan, matcher.start(0), matcher.end(0), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				charOffset = matcher.end(0);
			}
			
			wordIndex++;
			
			if (charOffset < page.page_content.length() && wordIndex < page.lrc_page.sections.get(0).words.size())
			{
				LrcWordEntity next_word = page.lrc_page.sections.get(0).words.get(wordIndex);
				// The delay is the gap between the two words' cue times; for example, cues at 1200
				// and 1650 ms give 450 ms.
				handler.sendEmptyMessageDelayed(MSG_HIGHLIGHT, next_word.cue_start_ms - word.cue_start_ms);
			}
			
			currentEditText().setText(spannableString);
			// Places the cursor just past the highlighted word.
			currentEditText().setSelection(charOffset);
		}
	}
	
	/**
	 * 高亮复原
	 */
	private void resetHighlight()
	{
		wordIndex = 0;
		charOffset = 0;
		
		// Dropping every pending message ends the timed chain that advanceHighlight started.
		handler.removeCallbacksAndMessages(null);
		
		Spannable spannedText = currentEditText().getText();
		if (highlightSpan != null)
		{
			spannedText.removeSpan(highlightSpan);
			highlightSpan = null;
		}
		
		currentEditText().setText(spannedText);
	}
	//endregion
}
