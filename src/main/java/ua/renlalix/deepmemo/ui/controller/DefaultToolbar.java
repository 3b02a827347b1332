/*
 * Fills in a toolbar that lives in the given Activity's own layout, finding each part by view ID:
 * a title text, an optional back control that finishes the Activity, and a progress view that
 * broadcasts show and hide. The Activity must already have its content view set, because every
 * method looks views up through it. registerProgressViewActions and unregisterProgressViewActions
 * form a pair, and both receivers write to the single shared progressView field.
 */
package ua.renlalix.deepmemo.ui.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import ua.renlalix.deepmemo.R;

public class DefaultToolbar
{
	/**
	 * Package-private, so classes in this package can reach it as well as subclasses.
	 */
	Activity mActivity;
    private BroadcastReceiver progressStartReceiver;
	private BroadcastReceiver progressStopReceiver;
    private View progressView;
    
	/**
	 * Prepare default toolbar
	 * @param activity Activity in which toolbar will be created
	 */
	@SuppressWarnings("unused")
	public DefaultToolbar(Activity activity)
	{
		mActivity = activity;
	}
	
	/**
	 * Prepare default toolbar without go back button
	 * @param activity Activity in which toolbar will be created
	 * @param title Text that will be placed into toolbar title
	 */
	public DefaultToolbar(Activity activity, String title)
	{
		mActivity = activity;
		// The title is set during construction, so the layout must already hold toolbarTitle when
		// this constructor runs.
		setTitle(title);
	}
		
	/**
	 * Set go back button to default toolbar
	 */
	@SuppressWarnings("deprecation")
	protected void setGoBackButton()
	{			
		final View goback = mActivity.findViewById(R.id.toolbarBack);
		TextView tvToolbarDefaultTitle = (TextView) mActivity.findViewById(R.id.toolbarTitle);
		
		goback.setVisibility(View.VISIBLE);	
		
		goback.setOnClickListener(new View.OnClickListener() {		
                @Override
                public void onClick(View v) {
                	mActivity.finish();
                }
            });
        
        
        // Taps on the title act as taps on the back control: the background tint gives visual
        // feedback, then performClick runs the finish listener set above.
        tvToolbarDefaultTitle.setOnClickListener(new View.OnClickListener() {		
                @Override
                public void onClick(View v) {
                	goback.setBackgroundResource(R.color.greyLightTrans);
                	goback.performClick();
                }
            });
	}
	
	protected void setTitle(String title)
	{
		TextView tvToolbarDefaultTitle = (TextView) mActivity.findViewById(R.id.toolbarTitle);
		// A null title falls back to the no-title hint string; an empty string is shown as it is.
		tvToolbarDefaultTitle.setText(title == null? mActivity.getString(R.string.hint_stream_noTitle):title);
	}
	
	public void registerProgressViewActions()
	{
		registerProgressStartReceiver();
        registerProgressStopReceiver();
	}
	public void unregisterProgressViewActions()
	{
		// Each null check skips a receiver that was never created, so calling this before
		// registerProgressViewActions does not touch the Activity.
		if(progressStartReceiver != null)
			mActivity.unregisterReceiver(progressStartReceiver);
        if(progressStopReceiver != null)
        	mActivity.unregisterReceiver(progressStopReceiver);
	}
	
	private void registerProgressStartReceiver()
	{
		// Both register methods look up the same view and store it in the shared field; the
		// receivers read it when a broadcast arrives, so the view must exist at registration time.
		progressView = mActivity.findViewById(R.id.toolbarProgress);

		progressStartReceiver = new BroadcastReceiver()
		{
	        @Override
	        public void onReceive(Context context, Intent intent) 
	        {
	            progressView.setVisibility(View.VISIBLE);
	        }
	    };
	    // Only broadcasts with this exact action string reach the receiver, so senders must use
	    // the same string.
	    IntentFilter filter = new IntentFilter("ua.renlalix.deepmemoprogressStart");
		mActivity.registerReceiver(progressStartReceiver, filter);
	}
	
	//StopReceiver
	private void registerProgressStopReceiver()
	{
		progressView = mActivity.findViewById(R.id.toolbarProgress);

		progressStopReceiver = new BroadcastReceiver()
		{
	        @Override
	        public void onReceive(Context context, Intent intent) 
	        {
	            progressView.setVisibility(View.GONE);
	        }
	    };
	    IntentFilter filter = new IntentFilter("ua.renlalix.deepmemoprogressStop");
		mActivity.registerReceiver(progressStopReceiver, filter);
	}
}
