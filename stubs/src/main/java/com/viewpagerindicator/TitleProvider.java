/*
 * Stand-in for ViewPagerIndicator's TitleProvider: a pager adapter that names its pages for
 * TitlePageIndicator.
 */
package com.viewpagerindicator;

public interface TitleProvider {

    String getTitle(int position);
}
