/*
 * Lets the user sign in, skip sign-in or add another account, then opens the dashboard. Each path
 * to the dashboard marks first launch done in UserCredentials, so the launcher skips login
 * afterwards. The main button opens AuthDialog only when a connection is available. A context menu
 * on that button starts OAuthActivity with request code 0, and onActivityResult checks the token
 * it returns. The sync flag from the starting intent presses the login button automatically and is
 * passed on to the dashboard after an OAuth sign-in.
 */
package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.network.NetworkHelper;
import ua.renlalix.deepmemo.network.SyncStarter;

public class LoginActivity extends Activity {

	private Activity mActivity;
	private ProgressDialog mProgressDialog;
	private Button btnNoLogin;
	private View tvInfo;
	private Button btnLogin;
	/**
	 * Set once in onCreate from the starting intent; read by connectUI and again in
	 * processLoginSuccess.
	 */
	private boolean isSyncCalled;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mActivity = this;

		isSyncCalled = getIntent().getBooleanExtra("ua.renlalix.deepmemoissynccalled",
				false);
		

		connectUI(isSyncCalled);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(R.string.login_another_account);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Matches the item by its title string, which belongs to the only item added in
		// onCreateContextMenu.
		if (item.getTitle().equals(
				mActivity.getString(R.string.login_another_account))) {
			
			Intent intent = new Intent(mActivity, OAuthActivity.class);
			startActivityForResult(intent, 0);
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Every result request from this activity carries its own request code as an extra, so the
		// started screen can read it.
		intent.putExtra("ua.renlalix.deepmemorequestCode", requestCode);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request 0, the OAuth flow, is handled; a cancel or any other result leaves the
		// screen as it is.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {

				btnLogin.setVisibility(Button.GONE);
				btnNoLogin.setVisibility(Button.GONE);
				tvInfo.setVisibility(View.GONE);

				mProgressDialog = new ProgressDialog(mActivity);
				mProgressDialog.setMessage(getString(R.string.notification_login_check));
				mProgressDialog.show();
				
				String accessToken = data.getExtras().getString(
						"ua.renlalix.deepmemocookie");

				if (accessToken != null && accessToken.length() != 0) {
					processLoginSuccess(accessToken);

				} else {
					processLoginFail();
				}
			}
		}

	}

	/**
	 * The logo and the no-login button behave the same way: they mark first launch done and open
	 * the dashboard without the sync flag. The login button needs a network connection, and
	 * AuthDialog's isOkPressed value becomes the sync flag passed to the dashboard.
	 */
	private void connectUI(boolean isSyncCalled) {

		setContentView(R.layout.login_activity);

		tvInfo = findViewById(R.id.login_info);

		View imgLogo = findViewById(R.id.login_img);
		
		imgLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserCredentials userCredentials = new UserCredentials(getApplicationContext());
				userCredentials.setFirstLaunchFalse();
				openDashboard();
			}
		});
		
		btnNoLogin = (Button) findViewById(R.id.login_btn_nologin);
		btnNoLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UserCredentials userCredentials = new UserCredentials(getApplicationContext());
				userCredentials.setFirstLaunchFalse();
				openDashboard();
			}

		});

		btnLogin = (Button) findViewById(R.id.login_btn_login);
		registerForContextMenu(btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {

				boolean isConnected = new NetworkHelper(
						getApplicationContext()).isConnectionAvailable();

				if (isConnected) {
					AuthDialog wd = new AuthDialog(LoginActivity.this, new AuthDialog.OnSynchronizeListener() {
						@Override
						public void onSynchrinize(boolean isOkPressed) {
							UserCredentials userCredentials = new UserCredentials(LoginActivity.this);
							userCredentials.setFirstLaunchFalse();
							openDashboard(isOkPressed);
						}
					});
					wd.show();
				} else {
					Toast.makeText(mActivity,
							R.string.notification_connection_problem,
							Toast.LENGTH_LONG).show();
				}

			}

		});

		// Runs after every listener is set, so the simulated click reaches the login handler.
		if(isSyncCalled){
			btnLogin.performClick();
		}
		
	}

	/**
	 * Needs the mProgressDialog created in onActivityResult; shows again the three views hidden
	 * there so the user can retry.
	 */
	private void processLoginFail() {

		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		btnLogin.setVisibility(Button.VISIBLE);
		btnNoLogin.setVisibility(Button.VISIBLE);
		tvInfo.setVisibility(View.VISIBLE);

		Toast.makeText(mActivity,
				R.string.notification_login_fail,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * First launch is marked done and the account check is started before the dashboard opens with
	 * the flag this screen was started with.
	 */
	private void processLoginSuccess(String accessToken) {

		UserCredentials userCredentials = new UserCredentials(mActivity);
		userCredentials.setFirstLaunchFalse();

		SyncStarter syncStarter = new SyncStarter(getApplicationContext());
		syncStarter.checkConnectedAccounts();

		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		openDashboard(isSyncCalled);
		

	}

	/**
	 * CLEAR_TOP plus finish keeps the login screen off the back stack.
	 */
	private void openDashboard(boolean isSyncCalled) {

		Intent intent = new Intent(getApplicationContext(),
				DashboardActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("ua.renlalix.deepmemoissynccalled", isSyncCalled);

		startActivity(intent);
		finish();
	}
	
	private void openDashboard() {

		openDashboard(false);
	}

}
