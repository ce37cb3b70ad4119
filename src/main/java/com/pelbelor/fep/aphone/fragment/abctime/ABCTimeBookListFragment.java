/*
 * Shows one scene's books as a vertical list in which each row holds up to nine book tiles. The
 * book list entity travels in the arguments bundle and is read in onCreate. It drives both the
 * scene background and the rows. onCreateView must inject views before the two init methods run,
 * because both touch injected fields. setupBookList splits the books with partition, feeds the
 * groups to BookGroupAdapter and adds a header row that carries the scene title.
 */
package com.pelbelor.fep.aphone.fragment.abctime;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.AbcBookListEntity;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTextView;
import com.pelbelor.fep.aphone.ui.abctime.AbcBookGroupItem;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseFragment;

public class ABCTimeBookListFragment extends BaseFragment
{
	/**
	 * Bundle key shared by newInstance and onCreate; both must use the same string or bookList
	 * stays null.
	 */
	private static final String BOOK_LIST_KEY = "BookList";
	@ViewInject(R.id.rv_book_list) RecyclerView bookListView;
	@ViewInject(R.id.rl_bg) RelativeLayout background;
	@ViewInject(R.id.tv_title) ABCTimeTextView titleView;
	private AbcBookListEntity bookList;
	
	/**
	 * One entry per row, each with at most nine books; setupBookList rebuilds it from scratch on
	 * every call.
	 */
	List<List<ABCTimeBookEntity>> pages = new ArrayList<>();
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment ABCTimeBookListFragment.
	 */
	public static ABCTimeBookListFragment newInstance(AbcBookListEntity book_list)
	{
		ABCTimeBookListFragment fragment = new ABCTimeBookListFragment();
		Bundle args = new Bundle();
		args.putSerializable(BOOK_LIST_KEY, book_list);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			bookList = (AbcBookListEntity)getArguments().getSerializable(BOOK_LIST_KEY);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_abctime_book_list, container, false);
		ViewUtils.inject(this, view);
		initComponentEvent();
		initComponentValue();
		
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	@Override
	public void initComponentEvent()
	{
		applySceneBackground();
	}
	
	/**
	 * 设置背景
	 */
	private void applySceneBackground()
	{
		// Lowercasing lets any casing of a scene name match, so "Nature" picks naturebg, and any
		// name not listed falls to the default background. Requires bookList and its scene to be
		// set and background to be injected.
		switch (bookList.scene.toLowerCase())
		{
			case "people":
				background.setBackgroundResource(R.drawable.peoplebg);
				break;
			case "nature":
				background.setBackgroundResource(R.drawable.naturebg);
				break;
			case "exploration":
				background.setBackgroundResource(R.drawable.explorationbg);
				break;
			case "life":
				background.setBackgroundResource(R.drawable.lifebg);
				break;
			case "stories":
				background.setBackgroundResource(R.drawable.storiesbg);
				break;
			case "science":
				background.setBackgroundResource(R.drawable.sciencebg);
				break;
			default:
				background.setBackgroundResource(R.drawable.p7_advanced);
		}
	}
	
	/**
	 * 初始化Component
	 */
	@Override
	public void initComponentValue()
	{
		setupBookList();
	}
	
	/**
	 * 设置多页的书籍Adapter
	 */
	private void setupBookList()
	{
		pages = new ArrayList<>();
		// Nine matches the nine tiles in each row layout. partition returns null for a null book
		// list, hence the check below; an empty list gives no rows.
		List groups = partition(bookList.book, 9);
		if (groups != null)
			pages.addAll(groups);
		BookGroupAdapter bookAdapter = new BookGroupAdapter(pages);
		bookListView.setLayoutManager(new LinearLayoutManager(getContext()));
		bookListView.setAdapter(bookAdapter);
		
		// The header is inflated against the RecyclerView without attaching it, so its layout
		// params suit the list while the adapter places it as the first row.
		View header = LayoutInflater.from(getContext()).inflate(R.layout.abc_book_group_header, bookListView, false);
		bookAdapter.addHeaderView(header);
		
		// titleView lives in the header layout rather than the fragment layout, so it is only
		// bound by this second injection and cannot be set before it.
		ViewUtils.inject(this, header);
		titleView.setText(bookList.scene);
		
		bookAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener()
		{
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position)
			{
			}
		});
	}
	
	/**
	 * 切割书列表
	 *
	 * @param list 要切割的列表
	 * @param qantity 每组的数量
	 * @return 切割后的列表
	 */
	public static List partition(List list, int qantity)
	{
		// Null or empty input is returned as it is, not wrapped, so a caller passing null gets
		// null back.
		if (list == null || list.size() == 0)
			return list;
		
		if (qantity <= 0)
			throw new IllegalArgumentException("Wrong quantity.");
		
		// Walks the list in steps of qantity and copies each window, so groups do not share
		// storage with the source; the last window is clipped to the list end. Example: 20 items
		// with qantity 9 give windows 0-9, 9-18 and 18-20, which are sizes 9, 9 and 2.
		List<List<ABCTimeBookEntity>> wrapListList = new ArrayList();
		int j = 0;
		while (j < list.size())
		{
			wrapListList.add(new ArrayList<ABCTimeBookEntity>(list.subList(j, j + qantity > list.size() ? list.size() : (j + qantity))));
			j += qantity;
		}
		return wrapListList;
	}
	
	/**
	 * BaseQuickAdapter
	 * 传入一个列表，内容是一个List<ABCTimeBookEntity>
	 */
	private class BookGroupAdapter extends BaseQuickAdapter<List<ABCTimeBookEntity>, BaseViewHolder>
	{
		public BookGroupAdapter(@Nullable List<List<ABCTimeBookEntity>> data)
		{
			super(R.layout.item_abctime_book_list, data);
		}
		
		@Override
		protected void convert(BaseViewHolder helper, List<ABCTimeBookEntity> item)
		{
			// Shows the row's position in the RecyclerView, where the header row comes before the
			// first group.
			helper.setText(R.id.tv_position, "" + helper.getLayoutPosition());
			
			List<AbcBookGroupItem> views = new ArrayList<>();
			views.add((AbcBookGroupItem)helper.getView(R.id.agi_book1));
			views.add((AbcBookGroupItem)helper.getView(R.id.agi_book2));
			views.add((AbcBookGroupItem)helper.getView(R.id.agi_book3));
			views.add((AbcBookGroupItem)helper.getView(R.id.agi_book4));
			views.add((AbcBookGroupItem)helper.getView(R.id.agi_book5));
			views.add((AbcBookGroupItem)helper.getView(R.id.agi_book6));
			views.add((AbcBookGroupItem)helper.getView(R.id.agi_book7));
			views.add((AbcBookGroupItem)helper.getView(R.id.agi_book8));
			views.add((AbcBookGroupItem)helper.getView(R.id.agi_book9));
			
			// Rows are recycled, so all nine slots are hidden and disabled first; otherwise a
			// short last group would still show books from an earlier binding.
			for (int i = 0; i < 9; i++)
			{
				(views.get(i)).setVisibility(View.INVISIBLE);
				(views.get(i)).setEnabled(false);
			}
			
			// Only as many slots as the group has books are turned back on, in order, so each
			// group must hold at most nine books, which partition with quantity 9 ensures.
			for (int j = 0; j < item.size(); j++)
			{
				(views.get(j)).setEnabled(true);
				(views.get(j)).setVisibility(View.VISIBLE);
				(views.get(j)).setData(item.get(j));
			}
		}
	}
}
