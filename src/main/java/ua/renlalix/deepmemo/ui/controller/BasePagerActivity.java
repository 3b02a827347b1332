/*
 * Abstract fragment activity base that gives subclasses a view pager and its page adapter.
 */
package ua.renlalix.deepmemo.ui.controller;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

public abstract class BasePagerActivity extends FragmentActivity {

	protected ViewPager mPager;
	protected BasePagerAdapter mPagerAdapter;
}
