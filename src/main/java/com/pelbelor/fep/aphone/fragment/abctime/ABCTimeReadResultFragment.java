/*
 * Shows the end-of-reading screen for a book: either a plain end state or the read score, with a
 * retry button. The book comes in the arguments bundle, and its oral_status picks which state is
 * drawn. While the view exists, the fragment listens on the EventBus for a PairEvent carrying an
 * updated score for this book. Tapping retry posts a RefreshEvent for other listeners to act on.
 */
package com.pelbelor.fep.aphone.fragment.abctime;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.event.PairEvent;
import com.pelbelor.fep.aphone.event.RefreshEvent;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseFragment;

public class ABCTimeReadResultFragment extends BaseFragment
{
	public static final String BOOK_KEY = "BOOK";
	@ViewInject(R.id.iv_new) ImageView newBadge;
	@ViewInject(R.id.iv_price) ImageView priceIcon;
	@ViewInject(R.id.tv_score) TextView scoreView;
	@ViewInject(R.id.tv_newest) TextView newestView;
	@ViewInject(R.id.tv_retry) TextView retryView;
	private ABCTimeBookEntity book;
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment ABCTimeReadResultFragment.
	 */
	public static ABCTimeReadResultFragment newInstance(ABCTimeBookEntity book)
	{
		ABCTimeReadResultFragment fragment = new ABCTimeReadResultFragment();
		Bundle args = new Bundle();
		args.putSerializable(BOOK_KEY, book);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			book = (ABCTimeBookEntity)getArguments().getSerializable(BOOK_KEY);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_abctime_read_result, container, false);
		ViewUtils.inject(this, view);
		EventBus.getDefault().register(this);
		initComponentEvent();
		initComponentValue();
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * 设置监听
	 */
	@Override
	public void initComponentEvent()
	{
		// The fragment itself is the click listener, and onClick below handles the tap.
		retryView.setOnClickListener(this);
	}
	
	/**
	 * 初始化Component
	 */
	@Override
	public void initComponentValue()
	{
		// oral_status 0 selects the end state; any other value shows a score.
		if (book.oral_status == 0)
		{
			showEndState();
		}
		else
		{
			showScore();
		}
	}
	
	/**
	 * 显示分数
	 */
	private void showScore()
	{
		newestView.setVisibility(View.VISIBLE);
		scoreView.setVisibility(View.VISIBLE);
		priceIcon.setImageResource(R.drawable.img_abc_read_result);
		
		//非作业时读取本地保存的得分,否则使用最高分
		int score = (book.homework_id == 0) ?
				AppPrefKeys.getInt(getContext(), "ABC_READ_SCORE_" + book.id + "_" + OwnApplicationLike.getUserId(), 0) : book.read_score_max;
		// Integer division by 100 drops the remainder, so a stored 8750 shows as 87.
		scoreView.setText(String.valueOf(score / 100));
		
		newBadge.setVisibility(View.INVISIBLE);
		
		// Homework readings hide retry; outside homework it keeps its layout visibility.
		if (book.homework_id > 0)
		{
			retryView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 全部清空,显示结束样式
	 */
	private void showEndState()
	{
		newestView.setVisibility(View.GONE);
		scoreView.setVisibility(View.GONE);
		newBadge.setVisibility(View.INVISIBLE);
		priceIcon.setImageResource(R.drawable.img_abc_read_end);
		
		//作业时隐藏重试按钮
		if (book.homework_id > 0)
		{
			retryView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 上传得分成功,获取的总分,可能有新纪录了
	 */
	public void onEventMainThread(PairEvent event)
	{
		// first must equal this book's id. second is the score, shown divided by 100 as in
		// showScore, together with the new badge.
		if (event == null || event.first != book.id)
			return;
		newBadge.setVisibility(View.VISIBLE);
		scoreView.setText(String.valueOf(event.second / 100));
	}
	
	/**
	 * 监听重试按钮,发出 RefreshEvent
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.tv_retry:
				EventBus.getDefault().post(new RefreshEvent());
				break;
			default:
				break;
		}
	}
}
