/*
 * Presents one quiz question as a list of lettered options that is answered with a single tap. The
 * quiz and its book come in the arguments bundle. initComponentValue resolves the book's zip file,
 * builds the option list and creates the stopwatch and the sound pool; the stopwatch starts when
 * the fragment becomes visible. A tap records the chosen option id and the elapsed time on the
 * quiz, redraws every option to show right and wrong, posts the quiz on the EventBus and plays a
 * feedback sound. Each option row also has a button that plays that option's audio from the zip
 * file.
 */
package com.pelbelor.fep.aphone.fragment.abctime;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookZipFileEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeQuizEntity;
import com.pelbelor.fep.aphone.event.AbcTimeQuizEvent;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.abctime.ABCTimeBookWrapper;
import com.pelbelor.fep.aphone.util.abctime.StopWatch;
import com.pelbelor.gjyy.aphone.R;

import de.greenrobot.event.EventBus;

import java.util.List;

import zhl.common.base.BaseFragment;

public class ABCTimeQuizFragment extends BaseFragment
{
	private static final String QUIZ_KEY = "QUIZ";
	private static final String BOOK_KEY = "BOOK";
	@ViewInject(R.id.rv_option) RecyclerView optionView;
	private ABCTimeQuizEntity quiz;
	/**
	 * Set in initComponentValue and cleared in onDestroyView, which is why onVisible checks it for
	 * null before starting it.
	 */
	private StopWatch stopWatch;
	private SoundPool soundPool;
	/**
	 * Ids returned by SoundPool.load, passed to play when an answer is given.
	 */
	private int rightSoundId;
	private int wrongSoundId;
	private ABCTimeBookEntity book;
	/**
	 * Resolved from the book in initComponentValue; the audio button returns without playing when
	 * it or its quiz list is null.
	 */
	private ABCTimeBookZipFileEntity zipFile;
	
	MediaPlayerController audioPlayer = MediaPlayerController.getInstance();
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment ABCTimeQuizFragment.
	 */
	public static ABCTimeQuizFragment newInstance(ABCTimeQuizEntity quiz, ABCTimeBookEntity book)
	{
		ABCTimeQuizFragment fragment = new ABCTimeQuizFragment();
		Bundle args = new Bundle();
		args.putSerializable(QUIZ_KEY, quiz);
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
			quiz = (ABCTimeQuizEntity)getArguments().getSerializable(QUIZ_KEY);
			book = (ABCTimeBookEntity)getArguments().getSerializable(BOOK_KEY);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_abctime_quiz, container, false);
		ViewUtils.inject(this, view);
		initComponentEvent();
		initComponentValue();
		
		return view;
	}
	
	@Override
	protected void onVisible()
	{
		super.onVisible();
		if (stopWatch != null)
		{
			stopWatch.start();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		audioPlayer.resume();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Clearing the stopwatch and releasing the sound pool here ties both to the view's
		// lifetime; initComponentValue creates new ones if the view is rebuilt.
		stopWatch = null;
		audioPlayer.stop();
		if (soundPool != null)
		{
			soundPool.release();
			soundPool = null;
		}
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
		zipFile = new ABCTimeBookWrapper(book).getZipFile();
		
		setupOptions();
		initStopWatch();
		initSounds();
	}
	
	/**
	 * 初始化结果音效
	 */
	private void initSounds()
	{
		// Allows up to 10 streams at once on the system audio stream; both sounds are loaded once
		// and reused for every answer.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		rightSoundId = soundPool.load(getContext(), R.raw.rightmp3, 1);
		wrongSoundId = soundPool.load(getContext(), R.raw.wrongmp3, 1);
	}
	
	/**
	 * 初始化计时器
	 */
	private void initStopWatch()
	{
		stopWatch = new StopWatch();
	}
	
	/**
	 * 设置Quiz的ABCD的Adapter
	 */
	private void setupOptions()
	{
		QuizOptionAdapter optionAdapter = new QuizOptionAdapter(quiz.arrows);
		optionView.setLayoutManager(new LinearLayoutManager(getContext()));
		optionView.setAdapter(optionAdapter);
		optionAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener()
		{
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position)
			{
				// result_arrow_id 0 means unanswered. Once an option id is stored, later taps do
				// nothing, so each quiz is answered once.
				if (quiz.result_arrow_id == 0)
				{
					ABCTimeQuizEntity.ArrowEntity selectedOption = (ABCTimeQuizEntity.ArrowEntity)adapter.getItem(position);
					assert selectedOption != null;
					quiz.result_arrow_id = selectedOption.id;
					// The stopwatch reading is truncated to int when stored as the answer time.
					quiz.use_time = (int)stopWatch.getElapsedTime();
					// Rebinding every row lets bindOptionState recolor all options now that
					// result_arrow_id is set.
					adapter.notifyDataSetChanged();
					
					// The event carries this same quiz object, which already holds the chosen id
					// and the time.
					EventBus.getDefault().post(new AbcTimeQuizEvent(quiz));
					
					if (selectedOption.is_answer == 1)
					{
						soundPool.play(rightSoundId, 1, 1, 0, 0, 1);
					}
					else
					{
						soundPool.play(wrongSoundId, 1, 1, 0, 0, 1);
					}
				}
			}
		});
	}
	
	
	/**
	 * BaseQuickAdapter
	 * Quiz的Adapter
	 */
	private class QuizOptionAdapter extends BaseQuickAdapter<ABCTimeQuizEntity.ArrowEntity, BaseViewHolder>
	{
		
		/**
		 * Labels by row position; a ninth or later option gets an empty label instead of an index
		 * error.
		 */
		String[] LABELS = {"A", "B", "C", "D", "E", "F", "G", "H"};
		
		public QuizOptionAdapter(@Nullable List<ABCTimeQuizEntity.ArrowEntity> data)
		{
			super(R.layout.item_abctime_quiz_option, data);
		}
		
		@Override
		protected void convert(final BaseViewHolder helper, ABCTimeQuizEntity.ArrowEntity item)
		{
			int position = helper.getLayoutPosition();
			helper.setText(R.id.tv_option_label, position < LABELS.length ? LABELS[position] : "");
			helper.setText(R.id.tv_option, item.title);
			bindOptionState(helper, item);
			
			//播放按钮
			helper.getView(R.id.iv_player).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Stays empty if no file in the zip's quiz list has the expected name.
					String quizAudioPath = "";
					//该quiz对应的音频资源
					if (zipFile == null || zipFile.quiz == null)
						return;
					for (ABCTimeBookZipFileEntity.FileEntity fileItem : zipFile.quiz)
					{
						//q1_1.mp3 是第2个quiz的第2个选项
						if (fileItem.name.equals("q" + book.quiz.indexOf(quiz) + "_" + helper.getLayoutPosition() + ".mp3"))
						{
							quizAudioPath = fileItem.path;
							break;
						}
					}
					audioPlayer.playFile(quizAudioPath, null);
				}
			});
		}
		
		/**
		 * 设置选择状态
		 */
		private void bindOptionState(BaseViewHolder helper, ABCTimeQuizEntity.ArrowEntity item)
		{
			TextView optionText = (TextView)helper.getView(R.id.tv_option);
			View optionLayout = helper.getView(R.id.ll_option);
			ImageView result = (ImageView)helper.getView(R.id.iv_result);
			
			// Before an answer every option looks normal. After it, the correct option is shown as
			// correct, the picked option is shown as wrong if it differs, and the rest stay
			// normal. The correct check comes first so a right pick lands in the correct branch.
			if (quiz.result_arrow_id == 0)
			{
				optionText.setTextColor(ContextCompat.getColor(ABCTimeQuizFragment.this.getContext(), R.color.quiz_option_normal_color));
				optionLayout.setBackgroundResource(R.drawable.bg_option_item_normal);
				result.setVisibility(View.INVISIBLE);
			}
			else if (item.is_answer == 1)
			{
				optionText.setTextColor(ContextCompat.getColor(ABCTimeQuizFragment.this.getContext(), com.velvalix.booksdk.R.color.white));
				optionLayout.setBackgroundResource(R.drawable.bg_option_item_correct);
				result.setVisibility(View.VISIBLE);
				result.setImageResource(R.drawable.ic_quiz_correct);
			}
			else if (item.id == quiz.result_arrow_id)
			{
				optionText.setTextColor(ContextCompat.getColor(ABCTimeQuizFragment.this.getContext(), com.velvalix.booksdk.R.color.white));
				optionLayout.setBackgroundResource(R.drawable.bg_option_item_wrong);
				result.setVisibility(View.VISIBLE);
				result.setImageResource(R.drawable.ic_quiz_wrong);
			}
			else
			{
				optionText.setTextColor(ContextCompat.getColor(ABCTimeQuizFragment.this.getContext(), R.color.quiz_option_normal_color));
				optionLayout.setBackgroundResource(R.drawable.bg_option_item_normal);
				result.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	
}
