/*
 * Feeds a tab pager from a title array: the array sets both the tab labels and the page count,
 * while getItem builds a fresh fragment for positions 0 to 3 in a fixed order.
 */
package com.evvorix.mhinfracare.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evvorix.mhinfracare.fragment.InProgressIssues;
import com.evvorix.mhinfracare.fragment.MyIssues;
import com.evvorix.mhinfracare.fragment.PendingIssues;
import com.evvorix.mhinfracare.fragment.ResolvedIssues;

public class FragmentAdapter extends FragmentPagerAdapter {

	private String[] titles;
	
	public FragmentAdapter(FragmentManager fm, String[] tabs) {
		super(fm);
		titles = tabs;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
        return titles[position];
    }
	
	@Override
	public Fragment getItem(int index) {

		Fragment fragment = null;
		
		// Pages pair with titles by index, so the tabs array passed to the constructor must list
		// its labels in the same order as these cases.
		switch (index) {
		case 0:
			fragment = new MyIssues();
			break;
		case 1:
			fragment = new PendingIssues();
			break;
		case 2:
			fragment = new InProgressIssues();
			break;
		case 3:
			fragment = new ResolvedIssues();
			break;
		}
		
		return fragment;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE tells the pager, on each notifyDataSetChanged, that no existing page keeps
		// its place.
		return POSITION_NONE;
	}

}
