/*
 * Builds an editable question area from text in which blanks are marked as ||number||, laying out
 * text pieces and EditText blanks in flowing lines. Parsing waits for onMeasure because wrapping
 * needs the view width; setQuestionText clears every cache and marks the layout unparsed. Typed
 * answers go into userAnswers keyed by blank number, and callers supply correctAnswers.
 * showUserAnswers and showCorrectAnswers swap the blank texts, and showingAnswers stops the text
 * watcher from overwriting stored answers. setQStateEntity must run before layout, since addBlank
 * reads stateEntity.
 */
package com.pelbelor.fep.aphone.ui.question;

import android.content.Context;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.ui.FlowLayout;
import com.pelbelor.fep.aphone.ui.normal.EditText;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.ui.question.GapFillingView.OnCheckChangeListener;
import com.pelbelor.gjyy.aphone.R;
import zhl.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 题目区域的自定义ViewGroup 用于保存EditText,TextView
 * 
 */
public class FillBlankLayout extends FlowLayout {
	private int viewWidth;// view的宽度
	/**
	 * Pixels left on the line being filled; reset to viewWidth at each marked line and reduced by
	 * every segment and blank added.
	 */
	private int remainingWidth;// 当前行剩余宽度
	private int textSize = 18;// 文本字号
	private int blankHeight;// 空的高度
	private int lineSpacing;// 行间距
	/**
	 * 题目文本，空以||编号||标记
	 */
	private String questionText;
	/**
	 * 所有填空的编号
	 */
	private List<Integer> blankIds;

	// 按编号缓存空
	private 	LinkedHashMap<Integer, EditText> blankViews = new LinkedHashMap<Integer, EditText>();
	// 用户的回答,编号为key
	private LinkedHashMap<Integer, String> userAnswers = new LinkedHashMap<Integer, String>();
	// 正确的答案
	private LinkedHashMap<Integer, String> correctAnswers = new LinkedHashMap<Integer, String>();
	/**
	 * Set once layoutQuestion has built the children for questionText, so later measure passes
	 * reuse them.
	 */
	private boolean parsed = false;// 是否解析过

	private OnFocusChangeListener focusListener;
	private OnCheckChangeListener checkListener;

	private boolean wordFilling = false;// 单词填空类型

	/**
	 * True while blanks show correct answers, so the setText calls made then are not recorded as
	 * user input.
	 */
	private boolean showingAnswers;// 是否正在显示答案，若是，则text change事件中不更新用户答案
	
	private QStateEntity stateEntity;
	
	public FillBlankLayout(Context context, AttributeSet attrs) {
		super(context,attrs);
		initLayout();
	}

	public FillBlankLayout(Context context) {
		super(context);
		initLayout();
	}

	public void initLayout() {

		blankHeight=DisplayUtils.dip2px(getContext(), 37.0F);
		lineSpacing=DisplayUtils.dip2px(getContext(), 7.0F);
		
		initFocusListener();
	}

	/**
	 * Clears stored answers as well, so setCorrectAnswer and setUserAnswer must come after this
	 * call and before the first measure if blank widths and restored text should use them.
	 */
	public void setQuestionText(String content) {
		blankViews.clear();
		userAnswers.clear();
		correctAnswers.clear();

		this.questionText = content;
		parsed = false;

		// 提取Id，填空顺序以与该集合一致
		blankIds = com.pelbelor.fep.aphone.util.paper.IdExtractor.extractIds(content);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// viewWidth is taken from the first unparsed measure pass; later width changes do not
		// re-run the layout.
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);

		if (!parsed)
			layoutQuestion(questionText);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * 布局题目区域，填空和文字
	 */
	public void layoutQuestion(String content) {
		// 移除所有子view
		this.removeAllViews();
		if (TextUtils.isEmpty(content)) {
			parsed = true;
			return;
		}
		String[] strs = content.split("\n");
		// Matches a blank marker: two pipes, one or more digits, two pipes.
		Pattern p = Pattern.compile("[|]{2}\\d+[|]{2}");

		for (int i = 0; i < strs.length; i++) {
			Matcher m = p.matcher(strs[i]);
			if (m.find()) {
				// Splitting on the pipe pairs alternates text and blank numbers, e.g. "a ||3|| b"
				// gives ["a ", "3", " b"]; any part made only of digits is taken as a blank
				// number.
				String[] parts = strs[i].split("[|]{2}");

				remainingWidth = viewWidth;

				for (int j = 0; j < parts.length; j++) {
					if (parts[j].matches("\\d+")) {
						int targetId = Integer.valueOf(parts[j]);
						addBlank(targetId);
					} else {
						// This TextView is never added; it only provides the paint used to measure
						// the segment.
						TextView placeHolder = createTextView();
						TextPaint tp = placeHolder.getPaint();

						wrapText(parts[j], tp);
					}

				}
			}else{
				// Lines without a blank become one full-width TextView that wraps on its own.
				TextView tv = createTextView();
				MarginLayoutParams params = new MarginLayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				params.topMargin = lineSpacing;
				tv.setGravity(Gravity.LEFT);
				tv.setLayoutParams(params);
				tv.setText(strs[i]);
				addView(tv);
			}
		}
		parsed = true;
	}

	/**
	 * Adds text to the current line, splitting it at spaces onto new lines when it does not fit in
	 * remainingWidth.
	 */
	private void wrapText(String text, TextPaint tp) {
		if (tp.measureText(text) < remainingWidth) {
			addTextSegment(text);
			return;
		}
		List<Integer> spaces = new ArrayList<Integer>();
		// 字符索引,记录所有空格索引，以便换行
		for (int c = -1; text.indexOf(" ", c + 1) != -1;) {
			c++;
			// Collects every space index, e.g. "ab cd ef" gives [2, 5]; the text end is then
			// appended, giving [2, 5, 8].
			spaces.add(c = text.indexOf(" ", c));
		}
		// 添加文本结尾
		spaces.add(text.length());
		// With no space to break at, the whole text starts a fresh line, and addTextSegment then
		// subtracts its width.
		if (spaces.size() == 1) {// 没有空格，且超出后，直接整行换
			remainingWidth = viewWidth;
			addTextSegment(text);
			return;
		}
		// Checks growing prefixes up to each break; with [2, 5, 8], if "ab cd" is too wide, "ab"
		// is added and "cd ef" is wrapped again on a new line.
		for (int c = 1; c < spaces.size(); c++) {
			if (tp.measureText(text.substring(0, spaces.get(c))) > remainingWidth) {
				String line1 = text.substring(0, spaces.get(c - 1));
				addTextSegment(line1);
				// 新的一行
				remainingWidth = viewWidth;
				wrapText(text.substring(spaces.get(c - 1) + 1, text.length()), tp);
				return;
			}
		}

	}

	/**
	 * 添加一段文本，并扣减当前行剩余宽度
	 */
	private void addTextSegment(String text) {
		TextView tv = createTextView();

		MarginLayoutParams params = new MarginLayoutParams(
				LayoutParams.WRAP_CONTENT, blankHeight);
		params.topMargin = lineSpacing;
		tv.setLayoutParams(params);
		tv.setText(text);
		addView(tv);
		// Measured at its natural width now, before the parent's measure pass, so the width can be
		// taken from remainingWidth at once.
		tv.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		remainingWidth -= tv.getMeasuredWidth();
	}

	private TextView createTextView() {
		TextView tv = new TextView(getContext());
		tv.setTextSize(textSize);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(getResources().getColor(R.color.common_txt_black));
		return tv;
	}

	/**
	 * 手动初始化EditText，完成各种定制
	 */
	private void addBlank(int id) {
		final EditText et = new EditText(getContext());
		et.setFocusable(true);
		et.setFocusableInTouchMode(true);
		et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		et.setSingleLine();
		et.setBackgroundResource(R.drawable.question_gap_filling_blank);

		// The shared focus listener switches between the empty and filled backgrounds.
		et.setOnFocusChangeListener(focusListener);
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				/**
				 * 正在显示答案时，不修改用户答案
				 */
				if (showingAnswers)
					return;
				// The tag holds the blank number, set just after the view is added.
				int id = (Integer) et.getTag();
				// 替换所有空格为单个空格
				String content = s.toString().trim().replaceAll("\\s+", " ");
				// 清除空数据
				if (TextUtils.isEmpty(content.trim()))
					userAnswers.remove(id);
				else
					userAnswers.put(id, content);

				// 单词填空类型，文本变动时，设置焦点到下一个、或跳出
				if (wordFilling && content.length() > 0) {

					// Auto-advance only finds the next blank when numbers are consecutive;
					// otherwise focus moves to the parent view.
					if (blankViews.get(id + 1) != null) {
						blankViews.get(id + 1).requestFocus();
					} else {
						((View) getParent()).requestFocus();
					}
				}

				// Lets the owner re-check completeness after each stored change.
				if (checkListener != null) {
					checkListener.onCheckChanged();
				}

			}
		});

		MarginLayoutParams params = new MarginLayoutParams(DisplayUtils.dip2px(getContext(), 80.0F),
				blankHeight);
		params.topMargin = lineSpacing;
		et.setPadding(20, 10, 20, 10);
		et.setTextSize(textSize);
		TextPaint tp = et.getPaint();
		int w = DisplayUtils.dip2px(getContext(), 80.0F);
		// Width fits the first ";"-separated alternative of the correct answer plus 20dp and 5px,
		// e.g. "apple;apples" measures "apple", with 80dp as the minimum; word-filling blanks are
		// fixed at 30dp.
		if (correctAnswers != null && correctAnswers.get(id) != null) {
			w = (int) tp.measureText(correctAnswers.get(id).contains(";") ? correctAnswers.get(id)
					.split(";")[0] : correctAnswers.get(id))
					+ DisplayUtils.dip2px(getContext(), 20.0F) + 5;
			if (w < DisplayUtils.dip2px(getContext(), 80.0F))
				w = DisplayUtils.dip2px(getContext(), 80.0F);

			if (wordFilling) {
				w = DisplayUtils.dip2px(getContext(), 30.0F);
			}
		}
		// A blank never exceeds the view width, leaving room for the width of " .".
		if (w > viewWidth) {
			w = viewWidth - (int) Math.ceil(tp.measureText(" .")) - 1;
		}
		params.width = w;
		// Shrinks the blank to finish the current line only if more than two thirds of the line is
		// still free; otherwise it keeps its width and wraps.
		if (w > remainingWidth && remainingWidth > (viewWidth * 2 / 3))
			params.width = remainingWidth - (int) Math.ceil(tp.measureText(" .")) - 1;
		et.setLayoutParams(params);
		et.setGravity(Gravity.CENTER);

		addView(et);
		blankViews.put(id, et);
		et.setTag(id);

		// 显示用户输入的答案
		if (!showingAnswers && this.userAnswers.get(id) != null) {
			et.setText(userAnswers.get(id).trim());
			et.setBackgroundResource(R.drawable.question_target_fill);
		}else if(showingAnswers&&correctAnswers.get(id)!=null){
			et.setText(correctAnswers.get(id).trim());
			et.setBackgroundResource(R.drawable.question_target_fill);
		}
		
		// In result mode the blanks cannot take focus, so they cannot be edited.
		if(stateEntity.questionSchema.equals(QSchema.Schema_Show_Result)){
			et.setFocusable(false);
			et.setFocusableInTouchMode(false);
		}
		
		// 修改行剩余宽度
		remainingWidth -= params.width;
		/* 剩余宽度不足时，空换到新的一行 */
		if (remainingWidth < 0)
			remainingWidth = viewWidth - params.width;

	}

	// 默认的FocusListener
	private void initFocusListener() {
		focusListener = new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.setBackgroundResource(R.drawable.question_target_fill);
				} else
					if (TextUtils.isEmpty(((EditText) v).getText().toString().trim()
							.trim())) {
				
					v.setBackgroundResource(R.drawable.question_gap_filling_blank);
				} else {
					v.setBackgroundResource(R.drawable.question_target_fill);
				}
			}
		};

	}

	/**
	 * 该方法，显示用户的答题结果
	 * */
	public String getResultString() {
		// Produces HTML from the raw question text: each blank becomes its correct answer
		// underlined, in red when the user's answer fails QuestionView.checkAnswer, and every
		// blank number needs a correct answer.
		StringBuffer sb = new StringBuffer();
		String[] parts = questionText.split("[|]{2}");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].matches("\\d+")) {
				sb.append("&nbsp;");
				int id = Integer.valueOf(parts[i]);
				boolean rightAnswer = QuestionView.checkAnswer(userAnswers.get(id), correctAnswers.get(id));
				if (!rightAnswer) {
					sb.append("<font color=\"#E60012\">");
				}
				sb.append("<u>");
				sb.append(correctAnswers.get(Integer.valueOf(parts[i])).trim());
				sb.append("</u>");
				if (!rightAnswer) {
					sb.append("</font>");
				}
				sb.append("&nbsp;");
			} else {
				sb.append(parts[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * 设置该空的正确答案
	 * */
	public void setCorrectAnswer(int id, String content) {
		correctAnswers.put(id, content);
	}

	/**
	 * 设置该位置填写的内容
	 * */
	public void setUserAnswer(int id, String content) {
		userAnswers.put(id, content);
	}

	/**
	 * 显示用户的答案，高风格显示所有空，无论用户是否填写
	 * */
	public void showUserAnswers() {
		// Cleared first so the setText calls below are recorded again; setting "" removes the
		// answer through the watcher.
		showingAnswers = false;
		// Does nothing until layout has created one view per blank number.
		if (blankViews.size() != blankIds.size())
			return;
		for (int i = 0; i < blankIds.size(); i++) {
			int id = blankIds.get(i);
			if (userAnswers.get(id)==null||DisplayUtils.isEmpty(userAnswers.get(id).trim())) {
				blankViews.get(id).setText("");
				blankViews.get(id).setBackgroundResource(R.drawable.question_gap_filling_blank);
			} else {
				blankViews.get(id).setText(userAnswers.get(id));
				blankViews.get(id).setBackgroundResource(R.drawable.question_target_fill);
			}
		}
	}

	/**
	 * 显示正确答案，以题目区域的方式写入答案
	 * */
	public void showCorrectAnswers() {
		// Set before the loop so the watcher ignores these setText calls; blanks without a correct
		// answer keep their current text.
		showingAnswers = true;
		if (blankViews.size() != blankIds.size())
			return;
		for (int i = 0; i < blankIds.size(); i++) {
			int id = blankIds.get(i);
			if (correctAnswers.get(id)==null||	DisplayUtils.isEmpty(correctAnswers.get(id).trim())) {
				blankViews.get(id).setBackgroundResource(R.drawable.question_gap_filling_blank);
			} else {
				blankViews.get(id).setText(correctAnswers.get(id));
				blankViews.get(id).setBackgroundResource(R.drawable.question_target_fill);
			}
		}

	}

	/**
	 * textSize, blankHeight and lineSpacing are read only when views are created, so they take
	 * effect on the next layout.
	 */
	public void setTextSize(int size) {
		this.textSize = size;
	}

	/**
	 * 设置行高
	 * 
	 * @param height
	 */
	public void setLineHeight(int height) {
		this.blankHeight = height;
	}

	/**
	 * 设置行间距
	 * 
	 * @param tb
	 */
	public void setLineSpace(int tb) {
		this.lineSpacing = tb;
	}

	/**
	 * 获取用户的回答
	 */
	public LinkedHashMap<Integer, String> getUserAnswer() {
		return userAnswers;
	}

	/**
	 * 判断是否所有空都填写了
	 * */
	public boolean isComplete() {
		// Relies on the watcher removing emptied answers; only the count of stored answers is
		// compared with the blank count.
		return userAnswers.keySet().size() == blankIds.size();
	}

	public List<Integer> getBlankIds() {
		// Returns a copy, so callers cannot change the blank order.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.addAll(blankIds);
		return ids;
	}

	/**
	 * 判断所有空是否都填对了
	 */

	public boolean isAllCorrect() {

		// Incomplete answers are never all correct, and blanks are checked in question order.
		if (!isComplete())
			return false;

		for (int i = 0; i < blankIds.size(); i++) {
			int id = blankIds.get(i);

			// 不相等时
			if (!QuestionView.checkAnswer(userAnswers.get(id), correctAnswers.get(id))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 设置答案变动时的检查监听器
	 */
	public void setCheckQuestion(OnCheckChangeListener checkListener) {
		this.checkListener = checkListener;
	}

	/**
	 * 设置是否是单词填空类型
	 * 
	 * @param wordFilling
	 */
	public void setIsWordFilling(boolean wordFilling) {
		this.wordFilling = wordFilling;
	}
	
	
	public void setQStateEntity(QStateEntity state){
		stateEntity=state;
		// Updates focusability of existing blanks; blanks created later read stateEntity in
		// addBlank.
		for (Map.Entry<Integer, EditText> ed : blankViews.entrySet()) {
			int id = ed.getKey();
			EditText     et   = ed.getValue();
			if(state.questionSchema.equals(QSchema.Schema_Show_Result)){
				et.setFocusable(false);
				et.setFocusableInTouchMode(false);
			}else{
				et.setFocusable(true);
				et.setFocusableInTouchMode(true);
			}
		}
		
	}
}
