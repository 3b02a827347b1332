/*
 * Scrolls a ListView back to its top whenever a broadcast with the action "action_GoTop" arrives,
 * using ListViewScrollHelper. Call registerListGoTopReceiver before unregisterListGoTopReceiver,
 * because unregistering passes the stored receiver unchanged.
 */
package ua.renlalix.deepmemo.ui.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

public class ListViewBroadcastContainer
{
	private Context mContext;
	private BroadcastReceiver goTopReceiver;
	private ListView mListView;

	public ListViewBroadcastContainer(Context context, ListView listView)
	{
		mContext = context;
		mListView = listView;
	}

	public Context getActivity()
	{
		return mContext;
	}

	public void registerListGoTopReceiver()
	{
		goTopReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// A new helper is built for each broadcast; it holds only the list reference.
				ListViewScrollHelper helper = new ListViewScrollHelper(mListView);
				helper.smoothScrollUp();
			}
		};
		IntentFilter intentFilter = new IntentFilter("action_GoTop");
		mContext.registerReceiver(goTopReceiver, intentFilter);
	}

	public void unregisterListGoTopReceiver()
	{
		mContext.unregisterReceiver(goTopReceiver);
	}
}
