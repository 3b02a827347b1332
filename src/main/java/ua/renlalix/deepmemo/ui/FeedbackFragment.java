/*
 * Shows the feedback page and wires its three buttons: a like sent through FacebookUtils, a
 * free-text feedback form sent by SyncStarter, and a link to TellFriendsActivity. The listeners
 * are attached in onActivityCreated, after onCreateView has returned the layout that getView()
 * reads.
 */
package ua.renlalix.deepmemo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.network.FacebookUtils;
import ua.renlalix.deepmemo.network.SyncStarter;

public class FeedbackFragment extends Fragment {

	private View btnFacebookLike;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.feedback_activity, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {		
		// connectUI needs getView(), which is set by now because onCreateView returned the
		// inflated layout.
		connectUI();
		
		super.onActivityCreated(savedInstanceState);
	}
	
	private void connectUI() {
		btnFacebookLike = getView().findViewById(R.id.feedback_like);
		btnFacebookLike.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Any exception from the like call is printed and reported as a connection-problem
				// toast instead of escaping the click handler.
				try {
					FacebookUtils.getInstance(getActivity()).sendLike();
				} catch (Exception e) {
					e.printStackTrace();
					
					Toast.makeText(getActivity(), R.string.notification_connection_problem,
							Toast.LENGTH_LONG).show();
				}
			}
		});
		
		final EditText etFeedback = (EditText) getView().findViewById(R.id.feedback_text);
		final View btnSendFeedback = getView().findViewById(R.id.feedback_send);
		btnSendFeedback.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final String feedback = etFeedback.getText().toString(); 
				// Empty text shows a warning and sends nothing.
				if (feedback != null && feedback.length() > 0) {
					final boolean result = new SyncStarter(getActivity()).startFeedbackSender(feedback);
					// startFeedbackSender reports whether sending started. Only then is the field
					// cleared, so on failure the text stays for another try.
					if (result) {
						etFeedback.setText(null);
						Toast.makeText(getActivity(), R.string.notificaiton_feedbackSent, 
								Toast.LENGTH_LONG).show();						
					} else {
						Toast.makeText(getActivity(), R.string.notification_connection_problem, 
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getActivity(), R.string.notification_warnNoFeedback, 
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		final View btnTellFriends = getView().findViewById(R.id.feedback_tellFriends);
		btnTellFriends.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(getActivity(), TellFriendsActivity.class));
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 1 is passed to FacebookUtils so that an authorization started from this
		// fragment can complete.
		switch (requestCode) {
		case 1:
			FacebookUtils.getInstance(getActivity()).authorizeCallback(requestCode, resultCode, data);
			break;
		}
	}
}
