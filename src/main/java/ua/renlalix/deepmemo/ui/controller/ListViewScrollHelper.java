package ua.renlalix.deepmemo.ui.controller;

import android.os.Build;
import android.widget.ListView;

public class ListViewScrollHelper
{

	private ListView mListView;
	private final int ITEMS_TO_SCROLL_UP = 12;
	private final int ITEMS_TO_SCROLL_DOWN = 5;

	public ListViewScrollHelper(ListView listView)
	{
		mListView = listView;
	}

	// SCROLL TO TOP////////////////////////////////////////////////////////////////
	/**
	 * Smooth scrool to top of ListView, uses current view orientation
	 */
	public void smoothScrollUp()
	{
		smoothScrollUp(0);
	}

	private void properScrollToPosition(int position)
	{
		// if OS >=2.2 use smoothScroll
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			mListView.smoothScrollToPosition(position);
		}
		// OS < 2.2 use simple scroll
		else
		{
			mListView.setSelection(position);
		}
	}

	/**
	 * Smooth scrool to position in ListView, uses current view orientation
	 * @param position position of element to smooth scroll
	 */
	public void smoothScrollUp(int position)
	{// <12

		int firstVisiblePosition = mListView.getFirstVisiblePosition();

		// Far from the top, jump to item 12 first so the smooth scroll animates at most 12 rows;
		// e.g. first visible 200 jumps to 12, then glides to 0.
		if (firstVisiblePosition < ITEMS_TO_SCROLL_UP)
		{
			properScrollToPosition(position);
		}
		else
		{
			mListView.setSelection(ITEMS_TO_SCROLL_UP);
			properScrollToPosition(position);
		}
		mListView.clearFocus();
	}

	// SCROLL TO BOTTOM/////////////////////////////////////////////////////
	/**
	 * Smooth scrool to bottom of ListView, uses current view orientation
	 */
	public void smoothScrollDown()
	{
		smoothScrollDown(mListView.getCount() - 1);
	}

	/**
	 * Smooth scrool to position in ListView, uses current view orientation
	 * @param position position of element to smooth scroll
	 */
	public void smoothScrollDown(int position)
	{// <5

		int firstVisiblePosition = mListView.getFirstVisiblePosition();
		int lastPosition = mListView.getCount() - 1;
		// lastPosition is the last index; e.g. 100 items with first visible 10 gives 99 - 10 = 89 rows
		// ahead, so it jumps to position - 5 before gliding.
		if (lastPosition - firstVisiblePosition < ITEMS_TO_SCROLL_DOWN)
		{
			properScrollToPosition(position);
		}
		else
		{
			mListView.setSelection(position - ITEMS_TO_SCROLL_DOWN);
			properScrollToPosition(position);
		}
		mListView.clearFocus();
	}

}
