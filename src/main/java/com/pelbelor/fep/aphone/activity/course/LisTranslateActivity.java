/*
 * Shows a listening question's English passage with clickable annotated phrases, and a button
 * toggles the translation layout. The passage holds <tag id="n">...</tag> markup. stripTags
 * removes the markup to get plainText, then applySpans scans the original again and places a popup
 * span over each tagged phrase that has arrow text, mapping raw offsets onto plainText. stripTags
 * must run first, because the SpannableString is built from plainText. The sector button built on
 * the English view is released in onDestroy.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.question.QDetailEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.ui.sectorbutton.SectorButton;
import com.pelbelor.fep.aphone.util.paper.ClickPopupSpan;
import com.pelbelor.gjyy.aphone.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zhl.common.base.BaseActivity;

public class LisTranslateActivity extends BaseActivity
{
	@ViewInject(R.id.rl_listen_translate)
	private RelativeLayout	listenTranslateLayout;
	@ViewInject(R.id.tv_show_translate)
	private TextView		showTranslateView;
	@ViewInject(R.id.tv_chinese_txt)
	private TextView		chineseTextView;
	@ViewInject(R.id.tv_english_txt)
	private TextView		englishTextView;
	@ViewInject(R.id.tv_back)
	private TextView		backView;

	private static final String	EXTRA_QUESTION	= "QUESTION";
	private QInfoEntity			info;
	private QDetailEntity		detail;
	private boolean				isShowTranslate	= false;
	private String				plainText;
	private SectorButton		sectorButton;

	public static void start(Context context, QInfoEntity info)
	{
		Intent intent = new Intent(context, LisTranslateActivity.class);
		intent.putExtra(EXTRA_QUESTION, info);

		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listen_translate_activity);
		ViewUtils.inject(this);
		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent()
	{
		showTranslateView.setOnClickListener(this);
		backView.setOnClickListener(this);
	}

	@Override
	public void initComponentValue()
	{
		readIntent();
		// readIntent has already called finish() when the extra is missing; returning here keeps
		// the setup steps from dereferencing a null detail.
		if (info == null)
			return;
		setupViews();
		setupSector();
		showRemark();
	}

	private void readIntent()
	{
		info = (QInfoEntity) getIntent().getSerializableExtra(EXTRA_QUESTION);
		if (info == null)
		{
			finish();
			return;
		}
		detail = info.getQuestionDetail();
	}

	private void setupViews()
	{
		stripTags();
		applySpans();
		englishTextView.setHighlightColor(getResources().getColor(android.R.color.transparent));
		// LinkMovementMethod is what makes the click spans respond to touches, and the transparent
		// highlight stops the tapped phrase from being tinted.
		englishTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void stripTags()
	{
		Pattern re = Pattern.compile("<tag\\sid=\"(\\d*?)\">|</tag>");
		Matcher mat = re.matcher(detail.trunk.content);
		// Removes only the tag markup and keeps the inner text, so plainText is the passage as it
		// is displayed.
		plainText = mat.replaceAll("");

	}

	private void applySpans()
	{
		// 取出标签中的子串
		Pattern pattern = Pattern.compile("<tag\\sid=\"(\\d*)\">(.*?)</tag>");
		Matcher matcher = pattern.matcher(detail.trunk.content);

		SpannableString ss = new SpannableString(plainText);
		// offset is the total tag markup removed before the current match. For "ab<tag
		// id="1">cd</tag>ef", the opening tag is 12 chars, so start becomes 12 and "cd" (raw
		// 14..16) maps to 2..4 in "abcdef"; offset then becomes 18 after adding the 6-char closing
		// tag.
		int offset = 0;
		while (matcher.find())
		{
			if (matcher.group() != null)
			{
				int id = Integer.parseInt(matcher.group(1));
				String remark = findArrowText(id);
				int spanStart = matcher.start(0);
				int spanEnd = matcher.end(0);
				int spanSubStart = matcher.start(2);
				int spanSubEnd = matcher.end(2);
				// Length of tag markup removed before this sub string
				int start = offset + (spanSubStart - spanStart);

				// offset is advanced before the empty-remark skip, so tags without arrow text
				// still count toward the markup removed for later spans.
				offset = start + (spanEnd - spanSubEnd);
				if (remark.length() == 0)
					continue;

				// Subtracting start converts raw indices of the inner text into plainText indices.
				ClickPopupSpan span = new ClickPopupSpan(spanSubStart - start, spanSubEnd - start, remark, this, englishTextView);
				ss.setSpan(span, span.getStart(), span.getEnd(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			}
		}

		englishTextView.setText(ss);
	}

	private String findArrowText(int id)
	{
		if (detail.arrows != null && detail.arrows.size() > 0)
		{
			for (int i = 0; i < detail.arrows.size(); i++)
			{
				// Returns the first arrow whose id matches, or an empty string when none does,
				// which makes applySpans skip that phrase.
				if (detail.arrows.get(i).id == id)
					return detail.arrows.get(i).text;
			}
		}
		return "";
	}

	private void setupSector()
	{
		// 初始化按钮控件
		SectorButton.Builder builder = new SectorButton.Builder(englishTextView);

		builder.setColor(getResources().getColor(R.color.orange)).setRadius(20.0F).setBackgroundColor(getResources().getColor(R.color.orange_transparent));
		sectorButton = builder.build();
	}

	private void showRemark()
	{
		chineseTextView.setText(info.remark);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tv_back:
			this.finish();
			break;

		case R.id.tv_show_translate:
			// isShowTranslate mirrors the layout's visibility, so each click flips both together.
			if (!isShowTranslate)
			{
				listenTranslateLayout.setVisibility(View.VISIBLE);
				isShowTranslate = true;
			}
			else
			{
				listenTranslateLayout.setVisibility(View.GONE);
				isShowTranslate = false;
			}

			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy()
	{
		// sectorButton stays null when initComponentValue returned early, so it is released only
		// if it was built.
		if (sectorButton != null)
			sectorButton.release();
		super.onDestroy();
	}
	
	
}
