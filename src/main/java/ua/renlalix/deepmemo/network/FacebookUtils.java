/*
 * Wraps one shared Facebook session object for logging in and posting to the user's wall, with the
 * login state kept in UserCredentials. Callers get the single instance through getInstance, which
 * swaps in their context on each call. Both connect and every post reload the stored token and
 * expiry, open a login dialog when the session is not valid, and store the new token when login
 * succeeds. Posts are wrapped as a Request and run either at once or from the login callback.
 */
package ua.renlalix.deepmemo.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.model.UserCredentials;

public class FacebookUtils {
	private static FacebookUtils instance = null;
	private Facebook facebook;
	private Context mContext;
	private static final String APP_KEY = "YOUR_FACEBOOK_APP_ID";

	private FacebookUtils(Context act) {
		mContext = act;
		facebook = new Facebook(APP_KEY);
	}
	
	/**
	 * Drops the stored token and replaces the session object so that no token is kept in memory;
	 * the stored expiry is left as it is.
	 */
	public void clear(){
		UserCredentials uc = new UserCredentials(mContext.getApplicationContext());
		uc.setFacebookAccessToken(null);
		facebook = new Facebook(APP_KEY);
	}

	/**
	 * Synchronized so that two first calls cannot build two instances; the context is replaced on
	 * every call, so later dialogs and toasts use the latest caller's context.
	 */
	public static synchronized FacebookUtils getInstance(Context act) {
		if (instance == null) {
			instance = new FacebookUtils(act);
		}
		instance.setContext(act);
		return instance;
	}

	/**
	 * Hands activity results to the same session object that started authorize, so the login it
	 * began can complete.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	public void connect() {
		UserCredentials uc = new UserCredentials(mContext
				.getApplicationContext());
		String access_token = uc.getFacebookAccessToken();
		long expires = uc.getFacebookAccessExpires();
		// A null token or an expiry of 0 means nothing was stored, and the session keeps its
		// current value for that field.
		if (access_token != null) {
			facebook.setAccessToken(access_token);
		}
		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}
		if (!facebook.isSessionValid()) {
			// When the context is not an Activity, the cast throws, act stays null and no login
			// dialog is shown; connect then returns without changing the sharing flag.
			Activity act = null;
			try {
				act = (Activity) mContext;
			} catch (Exception e) {
			}
			if (act != null) {
				facebook.authorize(act, new String[] { "publish_stream" },
						-1, new DialogListener() {
							@Override
							public void onComplete(Bundle values) {
								UserCredentials uc = new UserCredentials(
										mContext.getApplicationContext());
								uc.setFacebookAccessToken(facebook
										.getAccessToken());
								uc.setFacebookAccessExpires(facebook
										.getAccessExpires());
								// Sharing is turned on only after a successful login. The stored
								// message flag makes the promotional post go out once; if posting
								// fails, the flag stays false and the next successful login tries
								// again.
								uc.setFacebookShare(true);
								
								if(!uc.isFacebookShareMsg()){
									
									Bundle parameters = new Bundle();
									parameters.putString("message", mContext.getString(R.string.fb_share_msg));
									parameters.putString("picture", "http://app.example/css/images/ic_launcher.png");
									parameters.putString("link", "https://market.android.com/details?id=ua.renlalix.deepmemo");
									
									try {
										facebook.request("/me/feed", parameters, "POST");
										uc.setFacebookShareMsg(true);
									} catch (Exception e) {
										Toast.makeText(mContext, R.string.notification_connection_problem, Toast.LENGTH_LONG).show();
										e.printStackTrace();
									}
								}
							}

							@Override
							public void onFacebookError(FacebookError error) {
								// Every failed or cancelled login clears the stored token and
								// turns Facebook sharing off; all three failure callbacks do the
								// same.
								UserCredentials uc = new UserCredentials(
										mContext.getApplicationContext());
								uc.setFacebookAccessToken(null);
								uc.setFacebookShare(false);
								Toast.makeText(
										mContext.getApplicationContext(),
										R.string.notification_login_fail,
										Toast.LENGTH_LONG).show();
							}

							@Override
							public void onError(DialogError e) {
								UserCredentials uc = new UserCredentials(
										mContext.getApplicationContext());
								uc.setFacebookAccessToken(null);
								uc.setFacebookShare(false);
								Toast.makeText(
										mContext.getApplicationContext(),
										R.string.notification_login_fail,
										Toast.LENGTH_LONG).show();
							}

							@Override
							public void onCancel() {
								UserCredentials uc = new UserCredentials(
										mContext.getApplicationContext());
								uc.setFacebookAccessToken(null);
								uc.setFacebookShare(false);
								Toast.makeText(
										mContext.getApplicationContext(),
										R.string.notification_login_fail,
										Toast.LENGTH_LONG).show();
							}
						});
			}
		} else {
			// A valid stored session needs no dialog, so sharing is simply turned on.
			uc.setFacebookShare(true);
		}
	}

	private void setContext(Context act) {
		mContext = act;
	}

	/**
	 * Posts the recommendation message with the app picture and link; a network error shows the
	 * connection toast instead of the success toast.
	 */
	public void sendLike() throws Exception {
		sendRequest(new Request() {

			@Override
			public void doRequest() {
				Bundle parameters = new Bundle();
				parameters.putString("message",	mContext.getString(R.string.rec_deepmemo));
				parameters.putString("picture", "http://app.example/css/images/ic_launcher.png");
				parameters.putString("link", "https://market.android.com/details?id=ua.renlalix.deepmemo");
				
				try {
					facebook.request("/me/feed", parameters, "POST");
				} catch (Exception e) {
					Toast.makeText(mContext, R.string.notification_connection_problem, Toast.LENGTH_LONG).show();
					e.printStackTrace();
					return;
				}
				Toast.makeText(mContext, R.string.notification_facebookLikeSent, Toast.LENGTH_LONG).show();
			}

		});

	}

	public void sendNote(final Note note) {
		sendRequest(new Request(){

			@Override
			public void doRequest() {
				Bundle parameters = new Bundle();
				if(note.getText() != null) parameters.putString("message", note.getText());
				
				// The first attachment that has a Picasa URL and a type containing paint or image
				// becomes the post picture; later matches are ignored.
				if(note.hasImage()){
					List<Attachment> attachments = note.getAttachments();
					for(Attachment attach: attachments){
						String type = attach.getType();
						if(attach.getPicasaUrl() != null && (type.contains("paint") || type.contains("image"))){

							parameters.putString("picture", attach.getPicasaUrl());
							break;
						}
					}
				}
				
				// With no usable picture, the app icon and store link are attached instead, so a
				// note with neither text nor image still posts something.
				if(!parameters.containsKey("picture")){
					parameters.putString("picture", "http://app.example/css/images/ic_launcher.png");
					parameters.putString("link", "https://market.android.com/details?id=ua.renlalix.deepmemo");
				}
				
				try {
					String answer = facebook.request("/me/feed", parameters, "POST");
					System.out.println(answer);
				} catch (Exception e) {
					Toast.makeText(mContext, R.string.notification_connection_problem, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * Runs the request at once when the restored session is valid; otherwise it runs only after a
	 * successful login, and a failed, cancelled or impossible login drops it without any message.
	 */
	private void sendRequest(final Request request) {
		UserCredentials uc = new UserCredentials(mContext
				.getApplicationContext());
		String access_token = uc.getFacebookAccessToken();
		long expires = uc.getFacebookAccessExpires();
		if (access_token != null) {
			facebook.setAccessToken(access_token);
		}
		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}
		if (!facebook.isSessionValid()) {
			Activity act = null;
			try {
				act = (Activity) mContext;
			} catch (Exception e) {
			}
			if (act != null) {
				facebook.authorize(act,
						new String[] { "publish_stream" },
						-1, new DialogListener() {
							@Override
							public void onComplete(Bundle values) {
								UserCredentials uc = new UserCredentials(
										mContext.getApplicationContext());
								uc.setFacebookAccessToken(facebook
										.getAccessToken());
								uc.setFacebookAccessExpires(facebook
										.getAccessExpires());
								request.doRequest();
							}

							@Override
							public void onFacebookError(FacebookError error) {
							}

							@Override
							public void onError(DialogError e) {
							}

							@Override
							public void onCancel() {
							}
						});
			}
		} else {
			request.doRequest();
		}
	}

	/**
	 * Opens the feed dialog with fixed text; its listener ignores every outcome.
	 */
	public void showFeedDialog() {
		Bundle params = new Bundle();
		params.putString("name", "Приват24");
		params.putString("caption",	"Открой больше возможностей с Приват24!!!");
		params.putString("description",	"Пополняйте мобильные телефоны, делайте коммунальные платежи, контролируйте свои выписки.");
		params.putString("link", "http://apps.facebook.com/pb_transactions/");

		facebook.dialog(mContext, "feed", params, feedListener);
	}

	private DialogListener feedListener = new DialogListener() {

		@Override
		public void onFacebookError(FacebookError e) {
		}

		@Override
		public void onError(DialogError e) {
		}

		@Override
		public void onComplete(Bundle values) {
		}

		@Override
		public void onCancel() {
		}
	};

	/**
	 * One deferred posting action, which sendRequest runs once a valid session exists.
	 */
	private interface Request {
		public void doRequest();
	}
}
