/*
 * Decides, from sync settings and connectivity read once at construction, whether to hand work to
 * SyncService through WakefulIntentService, tagging each request with an integer command extra.
 * Because the flags are never re-read, an instance reflects the state at the moment it was built,
 * and a new one is needed to see changed settings or connectivity. The Google Tasks methods first
 * fetch a token on a new thread through GoogleAuthHelper and store it in UserCredentials before
 * queuing work. startInvalidateTokens refreshes the stored tokens of the Docs, Picasa and Tasks
 * accounts that are marked as shared.
 */
package ua.renlalix.deepmemo.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;

import java.util.ArrayList;
import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.model.Todo;
import ua.renlalix.deepmemo.model.User;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.network.gdata.TasksClient;

public class SyncStarter {

	/**
	 * Used to build every service intent, toast and broadcast, and captured by the worker threads
	 * and callbacks below.
	 */
	private final Context			context;

	/**
	 * These flags hold the settings and connection state read in the constructor and are never
	 * updated afterwards.
	 */
	private boolean					isSyncEnabled;
	private boolean					isConnected;
	private boolean					isTasksSync;

	private String					taskAccount;

	/**
	 * Reads UserCredentials and NetworkHelper exactly once; every later gate in this class tests
	 * these cached values.
	 */
	public SyncStarter(Context context) {
		this.context = context;

		UserCredentials userCredentials = new UserCredentials(context);
		isSyncEnabled = userCredentials.isSyncNotes();
		isConnected = new NetworkHelper(context).isConnectionAvailable();

		taskAccount = userCredentials.getGoogleTasksAccount();
		isTasksSync = userCredentials.isGoogleTasksShare();
	}

	/**
	 * Called only when notes sync is enabled but no connection is available; the broadcast carries
	 * no extras.
	 */
	private void setNotConnectionStatus() {
		context.sendBroadcast(new Intent("ua.renlalix.deepmemostatusBarSettings"));
	}

	/**
	 * Returns true only when notes sync is enabled and a connection was found, after queuing
	 * command 3; offline it returns false without sending the status broadcast.
	 */
	public boolean checkConnectedAccounts() {
		boolean isSynced = false;
		if (isSyncEnabled) {
			if (isConnected) {
				Intent intent = new Intent(context, SyncService.class);
				intent.putExtra("ua.renlalix.deepmemosyncCommand", 3);

				// The CWAC library holds a wake lock until SyncService has handled the intent, so
				// the device does not sleep before the work starts.
				WakefulIntentService.sendWakefulWork(context, intent);
				isSynced = true;
			}
		}
		return isSynced;
	}

	/**
	 * With sync disabled nothing happens at all; enabled but offline only sends the status
	 * broadcast.
	 */
	public void startSendUnsyncedNotes() {
		if (isSyncEnabled) {
			if (isConnected) {
				Intent intent = new Intent(context, SyncService.class);
				intent.putExtra("ua.renlalix.deepmemosyncCommand", 1);

				WakefulIntentService.sendWakefulWork(context, intent);
			} else {
				setNotConnectionStatus();
			}
		}
	}

	/**
	 * The gating differs from the other notes methods: the note is sent whenever connected, even
	 * with sync disabled, and isSyncEnabled only decides whether the offline broadcast is sent.
	 * The note travels as an extra keyed by its class name.
	 */
	public void startSendNote(Note note) {
		if (isConnected) {

			Intent intent = new Intent(context, SyncService.class);
			intent.putExtra("ua.renlalix.deepmemosyncCommand", 2);
			intent.putExtra(Note.class.getName(), note);

			WakefulIntentService.sendWakefulWork(context, intent);
		} else if (isSyncEnabled) {
			setNotConnectionStatus();
		}
	}

	/**
	 * Returns whether the message was queued; offline it gives the user no feedback, unlike the
	 * two methods below.
	 */
	public boolean startFeedbackSender(String msg) {

		boolean isSynced = false;
		if (isConnected) {
			Intent intent = new Intent(context, SyncService.class);
			intent.putExtra("ua.renlalix.deepmemosyncCommand", 4);
			intent.putExtra("ua.renlalix.deepmemofeedback", msg);

			WakefulIntentService.sendWakefulWork(context, intent);
			isSynced = true;
		}
		return isSynced;
	}

	public boolean startFacebookLike() {
		boolean isSynced = false;
		if (isConnected) {
			Intent intent = new Intent(context, SyncService.class);
			intent.putExtra("ua.renlalix.deepmemosyncCommand", 5);

			WakefulIntentService.sendWakefulWork(context, intent);
			isSynced = true;
		} else {
			Toast.makeText(context, R.string.notification_connection_problem,
					Toast.LENGTH_SHORT).show();
		}
		return isSynced;
	}

	public boolean startInvitesSender(List<User> contacts) {
		boolean isSynced = false;
		if (isConnected) {
			Intent intent = new Intent(context, SyncService.class);
			intent.putExtra("ua.renlalix.deepmemosyncCommand", 6);

			// The cast requires the caller to pass an ArrayList; any other List implementation
			// throws ClassCastException here.
			intent.putParcelableArrayListExtra("ua.renlalix.deepmemocontacts",
					(ArrayList<User>) contacts);

			WakefulIntentService.sendWakefulWork(context, intent);
			isSynced = true;
		} else {
			Toast.makeText(context, R.string.notification_connection_problem,
					Toast.LENGTH_SHORT).show();
		}
		return isSynced;
	}

	/**
	 * Needs a connection, a stored Tasks account name and Tasks sharing enabled. It returns true
	 * as soon as the thread starts, not when a token is obtained; success or failure is only known
	 * later in the callback.
	 */
	public boolean startSyncTodoList(final Activity activity) {
		boolean isSynced = false;
		if (isConnected && taskAccount != null && isTasksSync) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					final UserCredentials credentials = new UserCredentials(
							context.getApplicationContext());
					// The helper gets the stored token and the scope string and reports back
					// through the listener with a new token or null.
					new GoogleAuthHelper(activity)
							.getAuthToken(
									taskAccount,
									credentials.getGoogleTasksToken(),
									"Manage your tasks",
									new GoogleAuthHelper.OAuthCallbackListener() {

										@Override
										public void callback(String token) {
											if (token != null) {
												// The fresh token is saved before command 7 is
												// queued.
												credentials
														.setGoogleTasksToken(token);
												Intent intent = new Intent(
														context,
														SyncService.class);
												intent.putExtra(
														"ua.renlalix.deepmemosyncCommand",
														7);

												WakefulIntentService
														.sendWakefulWork(
																context, intent);

											} else {
												Toast.makeText(
														context,
														R.string.notification_login_fail,
														Toast.LENGTH_LONG)
														.show();
											}
										}

										@Override
										public int getRequestCode() {
											return 601;
										}
									});
				}
			});
			thread.start();
			isSynced = true;
		}

		return isSynced;
	}

	public boolean startSyncTodo(final Activity activity, final Todo todo) {
		boolean isSynced = false;
		if (isConnected && taskAccount != null && isTasksSync) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					final UserCredentials credentials = new UserCredentials(
							context.getApplicationContext());
					GoogleAuthHelper authHelper = new GoogleAuthHelper(activity);
					authHelper
							.getAuthToken(
									taskAccount,
									credentials.getGoogleTasksToken(),
									"Manage your tasks",
									new GoogleAuthHelper.OAuthCallbackListener() {

										@Override
										public void callback(String token) {
											if (token != null) {
												credentials
														.setGoogleTasksToken(token);
												Intent intent = new Intent(
														context,
														SyncService.class);
												intent.putExtra(
														"ua.renlalix.deepmemosyncCommand",
														9);
												intent.putExtra(
														Todo.class.getName(),
														todo);

												WakefulIntentService
														.sendWakefulWork(
																context, intent);

											} else {
												Toast.makeText(
														context,
														R.string.notification_login_fail,
														Toast.LENGTH_LONG)
														.show();
											}
										}

										@Override
										public int getRequestCode() {
											return 601;
										}
									});
				}
			});
			thread.start();
			isSynced = true;
		}
		return isSynced;
	}

	/**
	 * Uses the blocking getAuthToken overload, which returns the token directly, so the whole
	 * exchange stays on this worker thread.
	 */
	public boolean startSyncTodoDelete(final Activity activity, final Todo todo) {
		boolean isSynced = false;
		if (isConnected && taskAccount != null && isTasksSync) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					final UserCredentials credentials = new UserCredentials(
							context);
					GoogleAuthHelper authHelper = new GoogleAuthHelper(activity);
					final String token = authHelper.getAuthToken(taskAccount,
							credentials.getGoogleTasksToken(),
							"Manage your tasks");
					if (token != null) {
						credentials.setGoogleTasksToken(token);
						Intent intent = new Intent(context, SyncService.class);
						intent.putExtra("ua.renlalix.deepmemosyncCommand", 10);
						intent.putExtra(Todo.class.getName(), todo);

						WakefulIntentService.sendWakefulWork(context, intent);

					} else {
						// A Toast needs a thread with a Looper; the worker thread has none, so the
						// failure message is posted to the activity's UI thread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context,
										R.string.notification_login_fail,
										Toast.LENGTH_LONG).show();
							}
						});
					}

				}
			});
			thread.start();
			isSynced = true;
		}
		return isSynced;
	}

	/**
	 * Identical to startSyncTodoDelete except that it queues command 11.
	 */
	public boolean startTodoCheckAll(final Activity activity, final Todo todo) {
		boolean isSynced = false;
		if (isConnected && taskAccount != null && isTasksSync) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					final UserCredentials credentials = new UserCredentials(
							context);
					GoogleAuthHelper authHelper = new GoogleAuthHelper(activity);
					final String token = authHelper.getAuthToken(taskAccount,
							credentials.getGoogleTasksToken(),
							"Manage your tasks");
					if (token != null) {
						credentials.setGoogleTasksToken(token);
						Intent intent = new Intent(context, SyncService.class);
						intent.putExtra("ua.renlalix.deepmemosyncCommand", 11);
						intent.putExtra(Todo.class.getName(), todo);

						WakefulIntentService.sendWakefulWork(context, intent);

					} else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context,
										R.string.notification_login_fail,
										Toast.LENGTH_LONG).show();
							}
						});
					}

				}
			});
			thread.start();
			isSynced = true;
		}
		return isSynced;
	}

	/**
	 * Refreshes tokens for each shared service independently and does nothing when offline. Docs
	 * uses the blocking helper on a worker thread; Picasa and Tasks invalidate the cached token in
	 * AccountManager, then request a new one asynchronously.
	 */
	public void startInvalidateTokens(Activity activity) {
		System.out.println("startInvalidateTokens");
		if (isConnected) {
			System.out.println("conected");
			final UserCredentials credentials = new UserCredentials(activity);
			final GoogleAuthHelper authHelper = new GoogleAuthHelper(activity);

			final GoogleAccountManager accountManager = new GoogleAccountManager(
					activity);

			if (credentials.isGoogleDocsShare()) {
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						String newAuthToken = authHelper
								.getAuthToken(
										credentials.getGoogleDocsAccount(),
										credentials.getGoogleDocsToken(),
										"oauth2:https://spreadsheets.google.com/feeds/ https://docs.google.com/feeds/");
						// On success the new token is stored and the share flag is set to true
						// again.
						if (newAuthToken != null) {
							credentials.setGoogleDocsToken(newAuthToken);
							credentials.setGoogleDocsShare(true);
						} else {
							Looper.prepare();
						}
					}
				});
				thread.start();
			}
			if (credentials.isPicasaShare()) {
				// drop the cached token and request a fresh one
				Account account = accountManager
						.getAccountByName(credentials.getPicasaAccount());
				accountManager.invalidateAuthToken(credentials.getPicasaToken());
				// With a null handler, AccountManager runs the callback on the main thread; true
				// asks it to post a notification if the user must approve access.
				accountManager.manager.getAuthToken(account, "lh2", true,
						new AccountManagerCallback<Bundle>() {
							@Override
							public void run(AccountManagerFuture<Bundle> future) {
								try {
									// getResult can throw cancellation, authenticator or IO
									// exceptions; all are caught below and only printed.
									Bundle bundle = future.getResult();
									if (bundle
											.containsKey(AccountManager.KEY_AUTHTOKEN)) {

										String newAuthToken = bundle
												.getString(AccountManager.KEY_AUTHTOKEN);

										if (newAuthToken != null) {
											credentials
													.setPicasaToken(newAuthToken);
											credentials.setPicasaShare(true);
										} else {
											Looper.prepare();
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, null);
			}
			// Unlike the Picasa branch, the new token is never stored in credentials; it is only
			// tested against the Tasks service.
			if (credentials.isGoogleTasksShare()) {
				System.out.println("isGoogleTasksShare");
				Account account = accountManager.getAccountByName(credentials
						.getGoogleTasksAccount());
				accountManager.invalidateAuthToken(credentials
						.getGoogleTasksToken());
				accountManager.manager.getAuthToken(account,
						"Manage your tasks", true,
						new AccountManagerCallback<Bundle>() {
							@Override
							public void run(AccountManagerFuture<Bundle> future) {
								try {
									Bundle bundle = future.getResult();
									if (bundle
											.containsKey(AccountManager.KEY_AUTHTOKEN)) {

										String newAuthToken = bundle
												.getString(AccountManager.KEY_AUTHTOKEN);
										TasksClient client = new TasksClient(
												newAuthToken);
										// a token rejected by the Tasks service is invalidated
										if (client.test401()) {
											accountManager
													.invalidateAuthToken(newAuthToken);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, null);
			}

		}
	}

}
