/*
 * Records finger positions as points and draws the sketch as lines between consecutive points,
 * with a null entry ending each stroke.
 */
package ua.renlalix.deepmemo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ua.renlalix.deepmemo.model.TouchData;

/**
 * Class for drawing the images (sketch paintings)
 *
 */
public class TouchView extends View{

	/*Paint object used when onDraw method of the View instance is called*/
	private Paint paint = new Paint();
	/*list of TouchData objects for drawing the images*/
	private List<TouchData> touchDataQ = new ArrayList<TouchData>();
	
	public TouchView(Context cxt)
	{
		super(cxt);
		// Setting the alpha afterwards overrides the ARGB alpha, giving an opaque gray; the XML
		// constructor leaves the paint at its defaults.
		paint.setARGB(100, 100, 100, 100);
		paint.setAlpha(255);
	}
	
	public TouchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		int action = e.getAction();
		if(action == MotionEvent.ACTION_UP)
		{
			// The null separator stops onDraw from joining the end of one stroke to the start of
			// the next.
			touchDataQ.add(null);
		}
		else if(action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN)
		{
			TouchData tData = new TouchData();
			tData.x = Math.round(e.getX());
			tData.y = Math.round(e.getY());
			touchDataQ.add(tData);
			// Only DOWN and MOVE add a point and request a redraw; UP adds only the separator.
			postInvalidate();
		}
		// Returning true for every event keeps the view receiving the rest of the gesture.
		return true;
	}


	
	protected void onDraw(Canvas c)
	{
		TouchData start = null;
		for(TouchData data : touchDataQ)
		{
			// For the points A, B, null, C only the line A-B is drawn, and C starts a new stroke.
			if(start != null && data != null)
			{
				c.drawLine(start.x, start.y, data.x, data.y, paint);
			}
			start = data;
		}
	}

	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Every measure pass resets the layout params to full width, wrapped height and a weight
		// of 1.
		ViewGroup.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		this.setLayoutParams(param);
	}
	
	/**
	 * Method for clearing the sketch (reset)
	 * 
	 */
	public void clear()
	{
		touchDataQ.clear();
		invalidate();
	}
	
	/**
	 * The caller's list replaces the current one, and later touches append to it directly.
	 */
	public void setTouchDataQ(List<TouchData> touchDataQ) {
		this.touchDataQ = touchDataQ;
	}

	public List<TouchData> getTouchDataQ() {
		return touchDataQ;
	}

}
