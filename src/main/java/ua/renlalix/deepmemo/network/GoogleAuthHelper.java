package ua.renlalix.deepmemo.network;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps GoogleAccountManager for one activity. That activity also launches the sign-in form when
 * an account still needs the user's approval.
 */
public class GoogleAuthHelper {
	private Activity activity;
	private GoogleAccountManager accountManager;
	public GoogleAuthHelper(Activity activity) {
		this.activity = activity;
		accountManager = new GoogleAccountManager(activity);
	}

	public Account[] getAccounts() {
		return accountManager.getAccounts();
	}
	
	/**
	 * Names come in the same order as getAccounts(). The array is empty when the device has no
	 * account.
	 */
	public String[] getAccountNames(){
		Account[] accounts = getAccounts();
		int len = accounts.length;
		String[] names = new String[len];
		for(int i=0; i<len; i++){
			names[i] = accounts[i].name;
		}
		return names;
	}

	/**
	 * Get active account
	 * 
	 * @return the first account on the device, or null if there is none
	 */
	public Account getActiveAccount() {
		Account active = null;
		Account[] accountsArray = getAccounts();
		if(accountsArray.length==1){
			active = accountsArray[0];
		}else if(accountsArray.length>1){
			active = accountsArray[0];
		}
		return active;
	}

	/**
	 * Fetches a token for the account without a callback listener.
	 * <p>
	 * Blocks until the result is available, so it must not be called on the
	 * main UI thread.
	 * 
	 * @param account
	 *            Account to authenticate
	 * @param authTokenType
	 *            Like "cp" for contacts
	 * @return the token or null
	 */

	private String getAuthToken(Account account, String authTokenType) {
		return getAuthToken(account, null, authTokenType, null);
	}

	/**
	 * Fetches a token for the account, invalidating the old one if given.
	 * 
	 * @return the token or null
	 */
	public String getAuthToken(Account account, String oldAuthToken,
			String authTokenType, final OAuthCallbackListener authCallbackListener) {
		// Invalidating first makes the account manager issue a new token instead of returning the
		// cached one.
		if (oldAuthToken != null) {
			this.accountManager.invalidateAuthToken(oldAuthToken);
		}
		String authToken = null;
		try {

			// getResult() below blocks this thread until the token arrives. With no handler given,
			// the callback runs on the main thread.
			AccountManagerFuture<Bundle> accFut = this.accountManager.manager
					.getAuthToken(account, authTokenType, true, new AccountManagerCallback<Bundle>() {
								@Override
								public void run(AccountManagerFuture<Bundle> future) {
									if (authCallbackListener != null) {
										try {
											Bundle bnd = future.getResult();
											// The sign in form intent is stored
											// in the callback bundle
											final Intent signInIntent = (Intent) bnd
													.get("intent");
											// An "intent" entry means the user must still approve
											// access. The token then comes back through the
											// activity result matching the listener's request
											// code.
											if (signInIntent != null) {
												activity
														.startActivityForResult(
																signInIntent,
																authCallbackListener
																		.getRequestCode());
											} else if (oldAuthToken != null) {
												// the user has already allowed
												// the app; a first request hands on
												// only the fresh token fetched below
												final String token = bnd.get(
														"authtoken").toString();
												authCallbackListener
														.callback(token);
											}
										} catch (Exception err) {
											err.printStackTrace();
										}
									}
								}
							}, null/* handler */);
			Bundle result = accFut.getResult();
			if (result != null && result.containsKey("authtoken")) {
				authToken = result.get("authtoken").toString();
				// The nested call passes a non-null old token, so recursion stops after one level.
				// A first request therefore contacts the account manager twice.
				if (oldAuthToken == null) {
					// invalidate the cached token once and fetch a fresh one
					authToken = this.getAuthToken(account, authToken,
							authTokenType, authCallbackListener);
				}
			}
		} catch (OperationCanceledException e) {
			e.printStackTrace();
		} catch (AuthenticatorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// Null when the account manager threw or returned no "authtoken" entry.
		return authToken;
	}

	/**
	 * The second argument is the token to invalidate and the third is the token type; no listener
	 * is used. Returns null when no account has this name.
	 */
	public String getAuthToken(String name, String oldAuthToken, String authTokenType) {
		Account account = this.accountManager.getAccountByName(name);
		String authTokenStr = null;
		if (account != null) {
			authTokenStr = this.getAuthToken(account, oldAuthToken, authTokenType, null);
		}
		return authTokenStr;
	}

	public String getAuthToken(String accountName, String oldAuthToken,
			String authTokenType, OAuthCallbackListener authCallbackListener) {
		Account account = this.accountManager.getAccountByName(accountName);
		String authToken = null;
		if (account != null) {
			authToken = this.getAuthToken(account, oldAuthToken, authTokenType,
					authCallbackListener);
		}
		return authToken;
	}

	/**
	 * 
	 * @param act
	 * @param accountName
	 * @param authTokenType
	 * @return Map<Account, String> or null
	 */
	public Map<Account, String> getAuthValues(Activity act, String accountName,
			String authTokenType) {
		Account account = null;
		// A null name falls back to the first device account. A name with no match leaves account
		// null.
		if (accountName == null) {
			account = this.getActiveAccount();
		} else {
			for (Account curAccount : this.getAccounts()) {
				if (curAccount.name.equals(accountName)) {
					account = curAccount;
				}
			}
		}
		String authToken = this.getAuthToken(account, authTokenType);
		Map<Account, String> result = null;
		// The map is built only when both an account and a token were found; otherwise null is
		// returned.
		if (account != null && authToken != null) {
			result = new HashMap<Account, String>();
			result.put(account, authToken);
		}
		return result;
	}

	public static interface OAuthCallbackListener {
		public int getRequestCode();

		public void callback(final String authToken);
	}

}
