/*
 * Shows the app's settings screen and keeps each sharing checkbox in step with the flags stored in
 * UserCredentials, starting a login or token request when a box is turned on and clearing the
 * stored data when it is turned off. The Google Docs, Tasks and Picasa boxes share one path. They
 * need a network connection and a checked box, pick a Google account directly or through a
 * chooser, then fetch a token in a start method that saves the account, token and share flag.
 * Facebook and Twitter hand off to their own helpers, and results of started activities return
 * through onActivityResult by request code. Many changes broadcast a status-bar settings intent,
 * and leaving with Back starts sending unsynced notes.
 */
package ua.renlalix.deepmemo.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.network.FacebookUtils;
import ua.renlalix.deepmemo.network.GoogleAuthHelper;
import ua.renlalix.deepmemo.network.GoogleAuthHelper.OAuthCallbackListener;
import ua.renlalix.deepmemo.network.NetworkHelper;
import ua.renlalix.deepmemo.network.SyncStarter;
import ua.renlalix.deepmemo.network.gdata.TasksClient;
import ua.renlalix.deepmemo.network.twitter.AuthListener;
import ua.renlalix.deepmemo.network.twitter.TwitterFacade;

import yuku.iconcontextmenu.IconContextMenu;
import yuku.iconcontextmenu.IconContextMenu.IconContextItemSelectedListener;

/**
 * Preferences activity. All settings are  <code>Preference</code> objects
 * loaded from R.xml.preferences.
 */

public class Preferences extends PreferenceActivity {
	/**
	 * Each checkbox is looked up in onCreate and later changed by click handlers, by dialog
	 * callbacks and by onActivityResult.
	 */
	private CheckBoxPreference gmailAccount;
	private CheckBoxPreference googleDocs;
	private CheckBoxPreference googleTasks;
	private CheckBoxPreference shareFacebook;
	private CheckBoxPreference shareTwitter;
	private CheckBoxPreference ocr;
	private CheckBoxPreference picasa;
	/**
	 * Store read for each checkbox's starting state and written by every handler; the other start
	 * and menu methods rely on it being set in onCreate.
	 */
	private UserCredentials credentials;
	/**
	 * Used for account lists and token requests; it is built with this activity so it can launch
	 * screens from it.
	 */
	private GoogleAuthHelper googleAuthHelper;
	
	
	/**
	 * The preferences must be inflated from XML before any findPreference call, or the lookups
	 * return null and the first setChecked call throws.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		googleAuthHelper = new GoogleAuthHelper(this);
		credentials = new UserCredentials(getApplicationContext());
		
		// These keys must match the ones in R.xml.preferences; a missing key gives null here and
		// fails when its listener is set.
		gmailAccount = (CheckBoxPreference) findPreference("gmailAccountCheck");
		googleDocs = (CheckBoxPreference) findPreference("googleDocs");
		googleTasks = (CheckBoxPreference) findPreference("googleTasks");		
		ocr = (CheckBoxPreference) findPreference("ocr");
		picasa = (CheckBoxPreference) findPreference("picasa");
		
		
		
		// gmail account onclick function
		gmailAccount.setChecked(credentials.hasGmailAccount());
		
		// On a click the checkbox has already toggled. The handler ignores that new value and
		// decides from the stored Gmail account whether to offer the edit/delete menu or the login
		// dialog.
		gmailAccount.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				if(credentials.hasGmailAccount()){	
			        showGmailContextMenu();
				}else{
					showSyncDialog();
				}
				((CheckBoxPreference) preference).setChecked(credentials.hasGmailAccount());
				return true;
			}
		});
		

		// google docs settings
		googleDocs.setChecked(credentials.isGoogleDocsShare());
		googleDocs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				NetworkHelper networkHelper = new NetworkHelper(getApplicationContext());
				// The box value is already the toggled one. Docs sharing starts only when the box
				// is now checked and a connection exists; any other case, including checking it
				// while offline, turns sharing off.
				if(networkHelper.isConnectionAvailable() && ((CheckBoxPreference) preference).isChecked()){

				// Account choice: with one account, or when the first account matches the stored
				// Gmail account, the first is used without asking. For example, with accounts [a,
				// b] and stored Gmail a, a is used; with stored Gmail b the chooser is shown.
				final Account[] accounts = googleAuthHelper.getAccounts();
				// check google account
				if(accounts.length>0 && (accounts.length ==1 || accounts[0].name.equals(credentials.getGmailAccount())))
				{
					String account = accounts[0].name;
					startSyncGDocs(account);
				}else if(accounts.length>0){
					// show select account menu
					AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
					builder.setTitle("Select a Google account");
					final String[] names = googleAuthHelper.getAccountNames();
					
					// The chosen index is read from the names array, so the token is requested for
					// the name the user tapped.
					builder.setItems(names, new DialogInterface.OnClickListener() {

					    public void onClick(DialogInterface dialog, int which) {
					    	String account = names[which];
					    	startSyncGDocs(account);
					    }
					});
					AlertDialog alert = builder.create();
					alert.show();
					
				}else{
					Toast.makeText(Preferences.this, R.string.notification_login_fail, Toast.LENGTH_LONG).show();
				}
				}else{
					// Turning off clears the flag and account but keeps any saved token; the
					// broadcast lets the status bar refresh its buttons.
					credentials.setGoogleDocsShare(false);
					credentials.setGoogleDocsAccount(null);
					((CheckBoxPreference) preference).setChecked(false);
					sendBroadcast(new Intent("ua.renlalix.deepmemostatusBarSettings"));	
				}
				return true;
			}
		});
		
		// google tasks
		System.out.println("get gtasks token present = "+(credentials.getGoogleTasksToken()!=null));
		// Tasks shows as on only when the share flag is set and a token is stored, so a flag
		// without a token starts unchecked.
		googleTasks.setChecked(credentials.isGoogleTasksShare() && credentials.getGoogleTasksToken()!=null);
		googleTasks.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				NetworkHelper networkHelper = new NetworkHelper(getApplicationContext());
				// Same account selection as Google Docs, but it goes to startSyncTodo2, and
				// turning it off sends no broadcast.
				if(networkHelper.isConnectionAvailable() && ((CheckBoxPreference) preference).isChecked()){

					final Account[] accounts = googleAuthHelper.getAccounts();
				// check google account
				if(accounts.length>0 && (accounts.length ==1 || accounts[0].name.equals(credentials.getGmailAccount())))
				{
					String account = accounts[0].name;
					startSyncTodo2(account);
				}else if(accounts.length>0){
					// show select account menu
					AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
					builder.setTitle("Select a Google account");
					final String[] names = googleAuthHelper.getAccountNames();
					
					builder.setItems(names, new DialogInterface.OnClickListener() {

					    public void onClick(DialogInterface dialog, int which) {
					    	String account = names[which];
					    	startSyncTodo2(account);
					    }
					});
					AlertDialog alert = builder.create();
					alert.show();
					
				}else{
					Toast.makeText(Preferences.this, R.string.notification_login_fail, Toast.LENGTH_LONG).show();
				}
				}else{
					credentials.setGoogleTasksShare(false);
					credentials.setGoogleTasksAccount(null);
					((CheckBoxPreference) preference).setChecked(false);
				}
				return true;
			}
		});
		
		// facebook settings
		shareFacebook = (CheckBoxPreference) findPreference("shareFacebook");
		shareFacebook.setChecked(credentials.isFacebookShare());
		shareFacebook.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// When checked, connect is started and the box then mirrors the stored Facebook
				// flag at once; activity results with request code 1 are forwarded to
				// FacebookUtils in onActivityResult.
				if(((CheckBoxPreference) preference).isChecked())
				{
					FacebookUtils.getInstance(Preferences.this).connect();
					((CheckBoxPreference) preference).setChecked(credentials.isFacebookShare());
				}else{
					FacebookUtils.getInstance(Preferences.this).clear();
					credentials.setFacebookShare(false);
				}
				
				return true;
			}
		});
		
		// twitter settings
		
		shareTwitter = (CheckBoxPreference) findPreference("shareTwitter");
		shareTwitter.setChecked(credentials.isTwitterShare());
		shareTwitter.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if(((CheckBoxPreference) preference).isChecked()) {
					final TwitterFacade facade = new TwitterFacade(Preferences.this);
					// An already authorized session only needs the flag set; otherwise the flag is
					// set in the success callback, and a failure unchecks the box.
					if(facade.isAuthorized()) {
						credentials.setTwitterShare(true);
					} else {
						facade.authorize(new AuthListener() {
							@Override
							public void onAuthSucceed() {
							    credentials.setTwitterShare(true);
								// The promotional tweet goes out only once, because its own flag
								// is set right after publishing.
								if ( !credentials.isTwitterShareMsg() ) {
									facade.publishMessage(getString(R.string.twitter_share_msg) + " " + getString(R.string.share_marketWebLink), null);
									credentials.setTwitterShareMsg(true);
								}
							}

							@Override
							public void onAuthFail(String error) {
								shareTwitter.setChecked(false);
								Toast.makeText(Preferences.this, R.string.notification_login_fail, Toast.LENGTH_LONG).show();
							}
						});
					}
				}else{
					// Unchecking clears the stored Twitter session as well as the share flag, so
					// checking again goes through authorization.
					credentials.clearTwitterSession();
					credentials.setTwitterShare(false);
				}
				return true;
			}
		});
		
		// OCR settings
		ocr.setChecked(credentials.hasGmailAccount() ? credentials.isOCR() : false);
		
		ocr.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Without a Gmail account the new checked state is refused: the flag and box are
				// forced off and the user is told why.
				if(credentials.hasGmailAccount()) {
					credentials.setOCR(((CheckBoxPreference) preference).isChecked());
				}else{
					credentials.setOCR(false);
					Toast.makeText(Preferences.this, R.string.ocr_gmail_msg, Toast.LENGTH_LONG).show();
					((CheckBoxPreference) preference).setChecked(false);
				}
				return true;
			}
		});
		
		//picasa services
		picasa.setChecked(credentials.isPicasaShare());
		picasa.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				
				NetworkHelper networkHelper = new NetworkHelper(getApplicationContext());
				// Picasa follows the same connection check and account selection as Google Docs
				// and turns off the same way, broadcasting the change.
				if(networkHelper.isConnectionAvailable() && ((CheckBoxPreference) preference).isChecked()){

				final Account[] accounts = googleAuthHelper.getAccounts();
				// check google account
				if(accounts.length>0 && (accounts.length==1 || accounts[0].name.equals(credentials.getGmailAccount())))
				{
					String account = accounts[0].name;
					startSyncPicasa(account);
				}else if(accounts.length>0){
					// show select account menu
					AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
					builder.setTitle("Select a Google account");
					final String[] names = googleAuthHelper.getAccountNames();
					
					builder.setItems(names, new DialogInterface.OnClickListener() {

					    public void onClick(DialogInterface dialog, int which) {
					    	String account = names[which];
					    	startSyncPicasa(account);
					    }
					});
					AlertDialog alert = builder.create();
					alert.show();
					
				}else{
					Toast.makeText(Preferences.this, R.string.notification_login_fail, Toast.LENGTH_LONG).show();
				}
				}else{
					credentials.setPicasaShare(false);
					credentials.setPicasaAccount(null);
					((CheckBoxPreference) preference).setChecked(false);
					sendBroadcast(new Intent("ua.renlalix.deepmemostatusBarSettings"));	
				}
				
				return true;
			}
		});
		
		
	}
	
	/**
	 * Token fetch through GoogleAuthHelper, starting from the stored Tasks token. If
	 * TasksClient.test401 reports the fetched token as rejected, a second request is made with
	 * that token, and only the second result is saved. Both requests use request code 601.
	 */
	private void startSyncTodo(final String account) {
		
		googleAuthHelper.getAuthToken(account, credentials.getGoogleTasksToken(),"Manage your tasks",new OAuthCallbackListener() {

			@Override
			public void callback(String result) {
				if(result != null){
					// check whether the token is rejected
					TasksClient client = new TasksClient(result);
					if(client.test401()){
						 
						googleAuthHelper.getAuthToken(account, result, "Manage your tasks", new OAuthCallbackListener() {
							
							@Override
							public void callback(String result2) {
								// save credentials
								if(result2 != null ){
									credentials.setGoogleTasksAccount(account);
									credentials.setGoogleTasksToken(result2);
									credentials.setGoogleTasksShare(true);
								}else{
									Toast.makeText(Preferences.this, R.string.notification_login_fail, Toast.LENGTH_LONG).show();
								}
								
							}
							
							@Override
							public int getRequestCode() {
								return 601;
							}
						});
						
					}else{
						// save credentials
						credentials.setGoogleTasksAccount(account);
						credentials.setGoogleTasksToken(result);
						credentials.setGoogleTasksShare(true);
					}
				}else{
					Toast.makeText(Preferences.this, R.string.notification_login_fail, Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public int getRequestCode() {
				return 601;
			}
		});
		
	}
	
	/**
	 * Token fetch through the platform AccountManager. With notifyAuthFailure set to true, the
	 * platform may post a notification when the user must grant access. The account is resolved
	 * from its name first.
	 */
	private void startSyncTodo2(final String accountName) {
		final GoogleAccountManager accountManager = new GoogleAccountManager(this);
		final Account account = accountManager.getAccountByName(accountName);
		
		accountManager.manager.getAuthToken(account, "Manage your tasks", true, new AccountManagerCallback<Bundle>() {

			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				try {
			        Bundle bundle = future.getResult();
			        if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
			        	String auth_Token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
			        	TasksClient client = new TasksClient(auth_Token);
			        	// A rejected token is invalidated before the recursive call so
			        	// AccountManager does not hand back the same cached token; the method
			        	// repeats for as long as test401 reports a rejection.
			        	if(client.test401()){
							// invalidate token and get new
			        		accountManager.invalidateAuthToken(auth_Token);
			        		startSyncTodo2(accountName);
						}else{
							// save token
							System.out.println("save good token");
							credentials.setGoogleTasksAccount(accountName);
							credentials.setGoogleTasksToken(auth_Token);
							credentials.setGoogleTasksShare(true);
						}
			        }
			        
			      } catch (Exception e) {
			    	  e.printStackTrace();
			      }
			}
		}, null);
	}
	
	/**
	 * The token request runs on a new background thread. On success it saves the account, token
	 * and share flag; a null result gives a failure toast. The broadcast is sent either way so the
	 * status bar matches the stored state. Request code 600 ties any started activity to this
	 * flow.
	 */
	private void startSyncGDocs(final String account) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {

		googleAuthHelper.getAuthToken(account, credentials.getGoogleDocsToken(), "oauth2:https://spreadsheets.google.com/feeds/ https://docs.google.com/feeds/",new OAuthCallbackListener() {

			@Override
			public void callback(String result) {
				if(result != null ){
					credentials.setGoogleDocsAccount(account);
					credentials.setGoogleDocsToken(result);
					credentials.setGoogleDocsShare(true);
				}else{
					// Toast needs a Looper on the calling thread, and this callback can run on the
					// plain background thread, so one is prepared first.
					Looper.prepare();
					Toast.makeText(Preferences.this, R.string.notification_login_fail, Toast.LENGTH_LONG).show();
				}
				Preferences.this.sendBroadcast(new Intent("ua.renlalix.deepmemostatusBarSettings"));
			}
			
			@Override
			public int getRequestCode() {
				return 600;
			}
		});
		
			}
		}).start();
	}
	
	/**
	 * Same pattern as startSyncGDocs with request code 602, except that the helper is given the
	 * resolved Account object and the Picasa token, while the account name is what gets stored.
	 */
	private void startSyncPicasa(final String accountName) {
		final GoogleAccountManager accountManager = new GoogleAccountManager(this);
		final Account account = accountManager.getAccountByName(accountName);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
		
				googleAuthHelper.getAuthToken(account, credentials.getPicasaToken(), "lh2",
						new OAuthCallbackListener() {
							
							@Override
							public void callback(String result) {
								if(result != null ){
									
									credentials.setPicasaAccount(accountName);
									credentials.setPicasaToken(result);
									credentials.setPicasaShare(true);
								}else{
									Looper.prepare();
									Toast.makeText(Preferences.this, R.string.notification_login_fail, Toast.LENGTH_LONG).show();
								}
								Preferences.this.sendBroadcast(new Intent("ua.renlalix.deepmemostatusBarSettings"));
							}
							
							@Override
							public int getRequestCode() {
								return 602;
							}
						});
				
			}
		}).start();
	}
	
	
    /**
     * Show context menu for gmail account 
     */
	private void showGmailContextMenu() {
		// Deleting the account clears the login, password and OCR together, because OCR is only
		// allowed while a Gmail account exists. Both checkboxes are unchecked to match, and the
		// status bar is told.
		final IconContextMenu iconContextMenu = new IconContextMenu(Preferences.this,
				R.menu.gmail_pref_menu);
		iconContextMenu
				.setOnIconContextItemSelectedListener(new IconContextItemSelectedListener() {
					@Override
					public void onIconContextItemSelected(MenuItem item,
							Object info) {
						switch (item.getItemId()) {

						case R.id.menu_acc_edit:
							showSyncDialog();
							break;
						case R.id.menu_acc_delete:
		    				credentials.setGmailAccount(null);
		    				credentials.setGmailPassword(null);
		    				credentials.setOCR(false);
		    				gmailAccount.setChecked(false);
		    				ocr.setChecked(false);
							sendBroadcast(new Intent("ua.renlalix.deepmemostatusBarSettings"));	
							break;
						}
					}
				});
		iconContextMenu.show();
	}
	
    /**
     * show dialog for add new account
     */
	private void showSyncDialog() {
		// add new account settings
		AuthDialog.OnSynchronizeListener listener = new AuthDialog.OnSynchronizeListener() {

			@Override
			public void onSynchrinize(boolean isOK) {
				if (isOK) {
					String account = credentials.getGmailAccount();
					gmailAccount.setSummary(account);
					gmailAccount.setChecked(true);
				} else {
					gmailAccount.setChecked(false);
					gmailAccount.setSummary(null);
					AuthDialog authDialog = new AuthDialog(
							Preferences.this, this);
					authDialog.show();
				}
				
				// update statusbar buttons
				sendBroadcast(new Intent("ua.renlalix.deepmemostatusBarSettings"));
			}
		};
		AuthDialog authDialog = new AuthDialog(
				Preferences.this, listener);
		authDialog.show();
	}

	/**
	 * Every startActivityForResult call on this activity also puts its request code in the intent
	 * under this extra key, so the launched screen can read it.
	 */
	public void startActivityForResult(Intent intent, int requestCode){
    	intent.putExtra("ua.renlalix.deepmemorequestCode", requestCode);
    	super.startActivityForResult(intent, requestCode);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 1 and 2 belong to Facebook and Twitter. Codes 600, 601 and 602 match the
		// getRequestCode values of the Docs, Tasks and Picasa listeners and are only printed here.
		// The super call runs after the switch for every code.
		switch (requestCode) {
		case 1:
			FacebookUtils.getInstance(this).authorizeCallback(requestCode, resultCode, data);
			break;
		case 2:
			// Any Twitter result other than RESULT_OK unchecks the box; the stored Twitter flag is
			// not changed here.
			if (resultCode != RESULT_OK) {
				shareTwitter.setChecked(false);
			}
			break;
		case 600:
			System.out.println(data);
			break;
		case 601:
			System.out.println(data);
			break;
		case 602:
			System.out.println(data);
			break;

		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default Back handling, a send of notes not yet synced is started with the
		// application context, using whatever settings were just saved.
		new SyncStarter(getApplicationContext()).startSendUnsyncedNotes();
	}
}
