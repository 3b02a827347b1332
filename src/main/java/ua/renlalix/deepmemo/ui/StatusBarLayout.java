/*
 * Shows sync status for either notes or tasks in a sliding drawer placed inside this layout, with
 * a title, a text, a spinner or tick, and an update button. initForNotes or initForTasks must run
 * first, since they set the type and create the child views that every setter uses.
 * setDefaultValues fills the bar from the user's sync settings and, for notes, the network state.
 * BroadcastContainer pushes progress, finish, settings and connectivity broadcasts into the bar,
 * and StatusBarListener receives refresh and settings requests.
 */
package ua.renlalix.deepmemo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.network.NetworkHelper;

public class StatusBarLayout extends LinearLayout {

	/**
	 * These are the intent extra keys read by the update receiver, so senders must use these
	 * constants.
	 */
	public static String TITLE = "title";
	public static String TEXT = "text";
	public static String PROGRESS = "pregress";
	public static String FAIL = "fail";

	private TextView mTitle, mText;
	private ProgressBar mProgressBar;
	private ImageView mTick;
	private SlidingDrawer mSlidingDrawer;
	private RelativeLayout mContent;
	private ImageView mBtnUpdate;

	private Type type;
	/**
	 * Starts true so the first connectivity broadcast does not trigger a refresh. It becomes false
	 * only when a broadcast reports no connectivity.
	 */
	private boolean hasConnected = true;
	private StatusBarListener mStatusbarListener;

	public StatusBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StatusBarLayout(Context context) {
		super(context);
	}

	public void initForNotes() {
		type = Type.TYPE_NOTES;
		init();
	}

	public void initForTasks() {
		type = Type.TYPE_TASKS;
		init();
	}

	/**
	 * The update button gets a handler here only if a listener was set beforehand, and that
	 * handler resets the defaults before refreshing. A listener set later through
	 * setStatusBarListener gets a handler that only refreshes. Tasks show their defaults at once,
	 * while notes wait for a receiver or the button.
	 */
	private void init() {
		mSlidingDrawer = (SlidingDrawer) LayoutInflater.from(getContext()).inflate(R.layout.status_bar, null);
		mSlidingDrawer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getSlideHeight()));
		addView(mSlidingDrawer);
		mTitle = (TextView) mSlidingDrawer.findViewById(R.id.title);
		mProgressBar = (ProgressBar) mSlidingDrawer.findViewById(R.id.progressBarMini);
		mTick = (ImageView) mSlidingDrawer.findViewById(R.id.tick);
		mText = (TextView) mSlidingDrawer.findViewById(R.id.text);
		mContent = (RelativeLayout) mSlidingDrawer.findViewById(R.id.content);
		mText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSlidingDrawer.animateClose();
			}
		});
		mBtnUpdate = (ImageView) mSlidingDrawer.findViewById(R.id.btnUpdate);
		if (mStatusbarListener != null) {
			mBtnUpdate.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setDefaultValues();
					mStatusbarListener.onRefresh();
				}
			});
		}
		if (type == Type.TYPE_TASKS) {
			setDefaultValues();
		}
	}

	/**
	 * Half the screen's dots per inch gives a drawer about half an inch tall, for example 160 px
	 * at 320 dpi.
	 */
	private int getSlideHeight() {
		return getResources().getDisplayMetrics().densityDpi / 2;
	}

	/**
	 * The button and tick are shown first, and each branch hides what it does not need. With sync
	 * off, a content tap calls onSettingsClick when a network is available and otherwise opens the
	 * wireless settings. Notes with sync on check the network: connected removes the tap,
	 * disconnected links it to the wireless settings. Tasks skip the network check.
	 */
	private void setDefaultValues() {
		mBtnUpdate.setVisibility(View.VISIBLE);
		mTick.setVisibility(View.VISIBLE);
		UserCredentials credentials = new UserCredentials(getContext().getApplicationContext());
		if (type == Type.TYPE_NOTES && !credentials.isSyncNotes() || (type == Type.TYPE_TASKS && !credentials.isGoogleTasksShare())) {
			setTitle(R.string.syncronization_closed);
			setText(R.string.setup);
			mContent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (new NetworkHelper(getContext()).isConnectionAvailable()) {
						if (mStatusbarListener != null) {
							mStatusbarListener.onSettingsClick();
						}
					} else {
						getContext().startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}
			});
			mTick.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
			mBtnUpdate.setVisibility(View.GONE);
		} else if (type == Type.TYPE_NOTES) {
			if (new NetworkHelper(getContext()).isConnectionAvailable()) {
				setTitle(R.string.notes_synced);
				setText(R.string.all_notes_synced);
				mContent.setOnClickListener(null);
			} else {
				setTitle(R.string.no_connection);
				setText(R.string.setup);
				mTick.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.GONE);
				mContent.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						getContext().startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				});
			}
		} else if (type == Type.TYPE_TASKS) {
			mContent.setOnClickListener(null);
			setTitle(R.string.tasks_synced);
			setText(R.string.all_tasks_synced);
		}
	}

	public Type getType() {
		return type;
	}

	public void setText(String text) {
		mText.setText(text);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/**
	 * The int overloads take string resource ids.
	 */
	public void setText(int text) {
		mText.setText(text);
	}

	public void setTitle(int title) {
		mTitle.setText(title);
	}

	public void enableProgress(boolean enable) {
		if (enable) {
			mTick.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.GONE);
			mTick.setVisibility(View.VISIBLE);
		}
	}

	public void enableTick(boolean eneable) {
		if (eneable) {
			mTick.setVisibility(View.VISIBLE);
		} else {
			mTick.setVisibility(View.GONE);
		}
	}

	private enum Type {
		TYPE_NOTES, TYPE_TASKS;
	}

	public void setStatusBarListener(StatusBarListener statusbarListener) {
		this.mStatusbarListener = statusbarListener;
		if (mStatusbarListener != null && mBtnUpdate != null) {
			mBtnUpdate.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mStatusbarListener.onRefresh();
				}
			});
		}
	}

	public StatusBarListener getStatusbarListener() {
		return mStatusbarListener;
	}

	/**
	 * onRefresh comes from the update button and from a regained connection. onSettingsClick comes
	 * only from a content tap while sync is off and a network is available.
	 */
	interface StatusBarListener {
		void onRefresh();

		void onSettingsClick();
	}

	static class BroadcastContainer {
		private Context mContext;
		private StatusBarLayout mStatusBar;

		private BroadcastReceiver mUpdateReceiver;
		private BroadcastReceiver mFinishReceiver;
		private BroadcastReceiver mUpdateSettingsReceiver;
		private BroadcastReceiver mConnectionReceiver;

		public BroadcastContainer(Context context, StatusBarLayout statusBar) {
			this.mContext = context;
			this.mStatusBar = statusBar;
			mUpdateReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String title = intent.getStringExtra(TITLE);
					String text = intent.getStringExtra(TEXT);
					// Missing extras default to progress on and no failure. With fail set,
					// enableProgress(false) shows the tick and enableTick(false) then hides it, so
					// neither shows. Progress alone shows the spinner, and neither flag shows the
					// tick, so the order of the two calls matters.
					boolean progress = intent.getBooleanExtra(PROGRESS, true);
					boolean fail = intent.getBooleanExtra(FAIL, false);
					mStatusBar.setTitle(title);
					mStatusBar.setText(text);
					mStatusBar.enableProgress(progress && !fail);
					mStatusBar.enableTick(!progress && !fail);
				}

			};
			mFinishReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// The spinner is hidden first, and then the default texts and visibility are
					// rebuilt for the type.
					mStatusBar.enableProgress(false);
					mStatusBar.setDefaultValues();
				}
			};
			mUpdateSettingsReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					mStatusBar.setDefaultValues();

				}
			};
			mConnectionReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					boolean noConnectivity = false;
					// The defaults are rebuilt on every connectivity change, before the flag is
					// checked, so the texts follow the new network state.
					mStatusBar.setDefaultValues();
					noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					// refresh once the connection comes back after having been lost
					if (!noConnectivity && !mStatusBar.hasConnected) {
						StatusBarListener listener = mStatusBar.getStatusbarListener();
						if (listener != null) {
							listener.onRefresh();
						}
					}
					// Stores the latest state so the next broadcast can tell a reconnection from a
					// repeat.
					mStatusBar.hasConnected = noConnectivity ? false : true;
				}
			};
		}

		/**
		 * Notes listen to three app actions plus system connectivity changes, while tasks listen
		 * to the Tasks variants only. The switch needs init to have run, since a null type throws.
		 */
		void registerAll() {
			switch (mStatusBar.getType()) {
			case TYPE_NOTES:
				mContext.registerReceiver(mUpdateReceiver, new IntentFilter("ua.renlalix.deepmemostatusBarUpdate"));
				mContext.registerReceiver(mFinishReceiver, new IntentFilter("ua.renlalix.deepmemostatusBarFinish"));
				mContext.registerReceiver(mUpdateSettingsReceiver, new IntentFilter("ua.renlalix.deepmemostatusBarSettings"));
				mContext.registerReceiver(mConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				break;
			case TYPE_TASKS:
				mContext.registerReceiver(mUpdateReceiver, new IntentFilter("ua.renlalix.deepmemostatusBarUpdateTasks"));
				mContext.registerReceiver(mFinishReceiver, new IntentFilter("ua.renlalix.deepmemostatusBarFinishTasks"));
				mContext.registerReceiver(mUpdateSettingsReceiver, new IntentFilter("ua.renlalix.deepmemostatusBarSettingsTasks"));
				break;
			}
		}

		void unregisterAll() {
			// Exceptions from these calls are printed and not rethrown.
			try {
				mContext.unregisterReceiver(mUpdateReceiver);
				mContext.unregisterReceiver(mFinishReceiver);
				mContext.unregisterReceiver(mUpdateSettingsReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// the connection receiver is only registered for notes
			if (mStatusBar.getType() == Type.TYPE_NOTES) {
				try {
					mContext.unregisterReceiver(mConnectionReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
