/*
 * Pages fragments from a map of title to fragment, where the map's iteration order sets both the
 * page order and the title order.
 */
package ua.renlalix.deepmemo.ui.controller;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.viewpagerindicator.TitleProvider;

import java.util.Map;

public class BasePagerAdapter extends FragmentPagerAdapter implements TitleProvider {

	private Map<String, Fragment> mScreens;

	public BasePagerAdapter(Map<String, Fragment> screenMap,
			FragmentManager fm) {
		super(fm);
		mScreens = screenMap;
	}

	@Override
	public Fragment getItem(int position) {
		// The values are copied to an array on each call; with a LinkedHashMap, page i is the i-th
		// inserted entry, the same entry getTitle uses.
		return mScreens.values().toArray(new Fragment[mScreens.size()])[position];
	}

	@Override
	public int getCount() {
		return mScreens.size();
	}

	@Override
	public String getTitle(int position) {
		return mScreens.keySet().toArray(new String[mScreens.size()])[position];
	}
	
	public void destroyItem (View container, int position, Object object){
		
	}
}
