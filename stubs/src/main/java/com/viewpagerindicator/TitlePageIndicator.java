/*
 * Stand-in for ViewPagerIndicator's TitlePageIndicator: a title strip above a ViewPager. It draws
 * the current page's title in the middle (bold, in the selected colour, underlined) with the
 * previous title on the left and the next on the right, follows the pager's page changes, and
 * moves the pager when a side title is tapped. The pager's adapter must be a TitleProvider.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int TEXT_COLOR = 0xFFAAAAAA;
    private static final int SELECTED_COLOR = Color.WHITE;
    private static final float TEXT_SIZE_DP = 15;
    private static final float PADDING_DP = 8;
    private static final float FOOTER_HEIGHT_DP = 3;

    private ViewPager mViewPager;
    private int mCurrentPage;

    private final Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFooter = new Paint();
    private final float mPadding;
    private final float mFooterHeight;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mPaintText.setTextSize(TEXT_SIZE_DP * density);
        mPaintFooter.setColor(SELECTED_COLOR);
        mPadding = PADDING_DP * density;
        mFooterHeight = FOOTER_HEIGHT_DP * density;
    }

    public void setViewPager(ViewPager view) {
        if (!(view.getAdapter() instanceof TitleProvider)) {
            throw new IllegalStateException(
                    "ViewPager adapter must implement TitleProvider to be used with TitlePageIndicator.");
        }
        mViewPager = view;
        // This stub takes the pager's page-change listener for itself and has no
        // setOnPageChangeListener to pass events on to another one, which the library's indicator
        // offers.
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    /**
     * Empty in this stub, so titles only move when a page is selected, while the library's
     * indicator slides them along with the drag offset.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private int getCount() {
        return mViewPager.getAdapter().getCount();
    }

    private String getTitle(int position) {
        String title = ((TitleProvider) mViewPager.getAdapter()).getTitle(position);
        return title == null ? "" : title;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        Paint.FontMetrics fm = mPaintText.getFontMetrics();
        int height = (int) Math.ceil(fm.descent - fm.ascent + 2 * mPadding + mFooterHeight);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null || getCount() == 0) {
            return;
        }
        int width = getWidth();
        float baseline = mPadding - mPaintText.getFontMetrics().ascent;

        if (mCurrentPage > 0) {
            mPaintText.setColor(TEXT_COLOR);
            mPaintText.setTypeface(Typeface.DEFAULT);
            canvas.drawText(getTitle(mCurrentPage - 1), mPadding, baseline, mPaintText);
        }
        if (mCurrentPage < getCount() - 1) {
            mPaintText.setColor(TEXT_COLOR);
            mPaintText.setTypeface(Typeface.DEFAULT);
            String next = getTitle(mCurrentPage + 1);
            canvas.drawText(next, width - mPadding - mPaintText.measureText(next), baseline,
                    mPaintText);
        }

        mPaintText.setColor(SELECTED_COLOR);
        mPaintText.setTypeface(Typeface.DEFAULT_BOLD);
        String current = getTitle(mCurrentPage);
        float currentWidth = mPaintText.measureText(current);
        float left = (width - currentWidth) / 2;
        canvas.drawText(current, left, baseline, mPaintText);
        canvas.drawRect(left, getHeight() - mFooterHeight, left + currentWidth, getHeight(),
                mPaintFooter);
    }

    /**
     * A tap in the left third goes to the previous page, one in the right third to the next.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mViewPager == null || getCount() == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float third = getWidth() / 3f;
            if (event.getX() < third && mCurrentPage > 0) {
                setCurrentItem(mCurrentPage - 1);
            } else if (event.getX() > 2 * third && mCurrentPage < getCount() - 1) {
                setCurrentItem(mCurrentPage + 1);
            }
        }
        return true;
    }
}
