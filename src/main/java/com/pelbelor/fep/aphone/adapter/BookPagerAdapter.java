/*
 * Pager adapter that serves fragments and page titles by position from two parallel lists supplied
 * by the caller.
 */
package com.pelbelor.fep.aphone.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import zhl.common.base.BaseFragment;

public class BookPagerAdapter extends FragmentPagerAdapter {

	private List<String> titles;
	private List<BaseFragment> fragments;

	public BookPagerAdapter(FragmentManager fm, List<String> titles, List<BaseFragment> fragments) {

		super(fm);
		this.titles = titles;
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {

		return fragments.get(position);
	}

	@Override
	public int getCount() {

		// The count comes from fragments alone, so titles must be at least as long or getPageTitle
		// throws for the extra positions.
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {

		return titles.get(position);
	}

}
