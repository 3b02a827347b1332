/*
 * Routes app start: to the login screen on first launch, otherwise to the dashboard with
 * FLAG_ACTIVITY_CLEAR_TOP, both without a transition animation. finish removes this screen so Back
 * does not return to it.
 */
package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ua.renlalix.deepmemo.model.UserCredentials;

public class LauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		UserCredentials userCredentials = new UserCredentials(
				getApplicationContext());

		boolean isFirstLaunch = userCredentials.isFirstLaunch();
		Intent startDashboard;
		if (isFirstLaunch) {
			startDashboard = new Intent(this, LoginActivity.class);
		} else {
			startDashboard = new Intent(this, DashboardActivity.class);
			startDashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		startDashboard.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(startDashboard);
		finish();
	}

}
