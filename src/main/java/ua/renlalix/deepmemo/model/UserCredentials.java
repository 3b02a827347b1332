/*
 * Keeps the app's account settings, tokens and feature flags in the default shared preferences,
 * one fixed key per value. Each setter writes through a single shared editor and commits at once,
 * so the value is stored when the setter returns and getters read it straight back. Getters fall
 * back to null, false, 0 or true when a key is absent. The combined checks, such as note syncing
 * and Twitter session validity, are built only from these stored values.
 */
package ua.renlalix.deepmemo.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import twitter4j.AsyncTwitter;
import twitter4j.auth.AccessToken;

public class UserCredentials {
	/**
	 * The editor is made once in the constructor and reused by every setter; since each setter
	 * commits, no edits are left pending between calls.
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	public UserCredentials(Context context) {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = sharedPreferences.edit();
	}

	// Gmail
	public String getGmailAccount() {
		return sharedPreferences.getString("gmailAccountImap", null);
	}

	public void setGmailAccount(String accountName) {
		editor.putString("gmailAccountImap", accountName);
		editor.commit();
	}

	public String getGmailPassword() {
		return sharedPreferences.getString("gmailPwdImap", null);
	}

	public void setGmailPassword(String pwd) {
		editor.putString("gmailPwdImap", pwd);
		editor.commit();
	}

	/**
	 * True only when both the account name and the password are stored; an account with no
	 * password counts as no account.
	 */
	public boolean hasGmailAccount() {
		return ((sharedPreferences.getString("gmailAccountImap", null) != null) && (sharedPreferences.getString(
				"gmailPwdImap", null) != null));
	}

	/**
	 * True when any one of the Gmail account, Google Docs, Picasa, Facebook or Twitter sharing is
	 * set; Google Tasks sharing and the OCR flag do not count here.
	 */
	public boolean isSyncNotes() {
		return hasGmailAccount() || isGoogleDocsShare() || isPicasaShare() || isFacebookShare() || isTwitterShare();
	}

	// Twitter
	public String getTwitterAccount() {
		return sharedPreferences.getString("Twitter_Account_Imap", null);
	}

	public void setTwitterAccount(String account) {
		editor.putString("Twitter_Account_Imap", account);
		editor.commit();
	}

	/**
	 * Stores the token and the secret as two keys; restoreTwitterAuth later rebuilds the same
	 * AccessToken from them.
	 */
	public void saveTwitterAuth(AccessToken session) {
		editor.putString("TWITTER_ACCESS_TOKEN", session.getToken());
		editor.putString("TWITTER_TOKEN_SECRET", session.getTokenSecret());
		editor.commit();

	}

	/**
	 * Returns false and leaves the session untouched unless both token and secret are stored;
	 * otherwise it sets the rebuilt token on the given session and returns true.
	 */
	public boolean restoreTwitterAuth(AsyncTwitter session) {
		boolean out = false;
		if (isValidTwitterSession()) {
			String token = sharedPreferences.getString("TWITTER_ACCESS_TOKEN", null);
			String tokenSecret = sharedPreferences.getString("TWITTER_TOKEN_SECRET", null);
			AccessToken accessToken = new AccessToken(token, tokenSecret);
			session.setOAuthAccessToken(accessToken);
			out = true;
		}
		return out;
	}

	/**
	 * Writing null through putString removes each key, so isValidTwitterSession and
	 * restoreTwitterAuth report no session afterwards.
	 */
	public void clearTwitterSession() {
		editor.putString("TWITTER_ACCESS_TOKEN", null);
		editor.putString("TWITTER_TOKEN_SECRET", null);
		editor.commit();
	}

	public boolean isValidTwitterSession() {
		String token = sharedPreferences.getString("TWITTER_ACCESS_TOKEN", null);
		String tokenSecret = sharedPreferences.getString("TWITTER_TOKEN_SECRET", null);
		return token != null && tokenSecret != null;
	}

	/**
	 * Defaults to true while the key has never been written, so a fresh install reads as a first
	 * launch.
	 */
	public boolean isFirstLaunch() {
		return sharedPreferences.getBoolean("isFirstLaunch", true);
	}

	public void setFirstLaunchFalse() {
		editor.putBoolean("isFirstLaunch", false);
		editor.commit();
	}

	/**
	 * The editor applies clear before any put in the same commit, so every stored value is wiped
	 * and isFirstLaunch ends up true, as on a fresh install.
	 */
	public void clearAll() {
		editor.clear();
		editor.putBoolean("isFirstLaunch", true);
		editor.commit();
	}

	/**
	 * Stores false, and isFirstNoteCreated reads true until this has run once; setFirstTodoCreated
	 * and isFirstTodoCreated follow the same pattern.
	 */
	public void setFirstNoteCreated() {
		editor.putBoolean("isFirstNoteCreated", false);
		editor.commit();
	}

	public boolean isFirstNoteCreated() {
		return sharedPreferences.getBoolean("isFirstNoteCreated", true);
	}

	// Facebook
	public boolean isFacebookShare() {
		return sharedPreferences.getBoolean("ShareFacebook", false);
	}
	
	public boolean isFacebookShareMsg() {
		return sharedPreferences.getBoolean("ShareFacebookMsg", false);
	}
	
	public boolean isTwitterShare() {
		return sharedPreferences.getBoolean("ShareTwitter", false);
	}
	
	public boolean isTwitterShareMsg() {
		return sharedPreferences.getBoolean("ShareTwitterMsg", false);
	}

	//Twitter
	public void setTwitterShare(boolean bool) {
		editor.putBoolean("ShareTwitter", bool);
		editor.commit();
	}

	public void setFacebookShare(boolean bool) {
		editor.putBoolean("ShareFacebook", bool);
		editor.commit();
	}
	
	public void setTwitterShareMsg(boolean bool) {
		editor.putBoolean("ShareTwitterMsg", bool);
		editor.commit();
	}

	public void setFacebookShareMsg(boolean bool) {
		editor.putBoolean("ShareFacebookMsg", bool);
		editor.commit();
	}
	
	//Facebook
	public void setFacebookAccessToken(String token) {
		editor.putString("FACEBOOK_ACCESS_TOKEN", token);
		editor.commit();
	}

	public String getFacebookAccessToken() {
		return sharedPreferences.getString("FACEBOOK_ACCESS_TOKEN", null);
	}

	/**
	 * 0 means no expiry was stored; FacebookUtils passes the value on only when it is non-zero.
	 */
	public long getFacebookAccessExpires() {
		return sharedPreferences.getLong("FACEBOOK_ACCESS_EXPIRES", 0);
	}

	public void setFacebookAccessExpires(long expires) {
		editor.putLong("FACEBOOK_ACCESS_EXPIRES", expires);
		editor.commit();
	}
	
	//Google Sync
	
	
	public boolean isGoogleDocsShare(){
		return sharedPreferences.getBoolean("ShareGoogleDocs", false);
	}
	
	public void setGoogleDocsShare(boolean bool){
		editor.putBoolean("ShareGoogleDocs", bool);
		editor.commit();
	}
	
	public boolean isGoogleTasksShare(){
		return sharedPreferences.getBoolean("ShareGoogleTasks", false);
	}
	
	public void setGoogleTasksShare(boolean bool){
		editor.putBoolean("ShareGoogleTasks", bool);
		editor.commit();
	}

	/**
	 * The Google Tasks and Google Docs settings keep separate account and token keys, so setting
	 * one leaves the other unchanged.
	 */
	public String getGoogleTasksAccount() {
		return sharedPreferences.getString("ShareGoogleAccount", null);
	}
	
	public void setGoogleTasksAccount(String account){
		editor.putString("ShareGoogleAccount", account);
		editor.commit();
	}

	public String getGoogleDocsAccount() {
		return sharedPreferences.getString("ShareGoogleDocsAccount", null);
	}
	
	public void setGoogleDocsAccount(String account){
		editor.putString("ShareGoogleDocsAccount", account);
		editor.commit();
	}
	
	public String getGoogleTasksToken() {
		return sharedPreferences.getString("ShareGoogleToken", null);
	}
	
	public void setGoogleTasksToken(String token) {
		editor.putString("ShareGoogleToken", token);
		editor.commit();
	}

	public String getGoogleDocsToken() {
		return sharedPreferences.getString("ShareGoogleDocsToken", null);
	}
	
	public void setGoogleDocsToken(String token) {
		editor.putString("ShareGoogleDocsToken", token);
		editor.commit();
	}

	public void setFirstTodoCreated() {
		editor.putBoolean("isFirstTodoCreated", false);
		editor.commit();

	}
	
	public boolean isFirstTodoCreated() {
		return sharedPreferences.getBoolean("isFirstTodoCreated", true);
	}
	
	//Statistics
	public String getStatisticsDocLink(){
		return sharedPreferences.getString("stats_doc_link", null);
	}
	
	public void setStatisticsDocLink(String link){
		editor.putString("stats_doc_link", link);
		editor.commit();
	}
	
	//OCR
	public boolean isOCR() {
		// Unlike the sharing flags, this one defaults to true when it has never been set.
		return sharedPreferences.getBoolean("ShareGoogleOCR", true);
	}
	
	public void setOCR(boolean ocr) {
		editor.putBoolean("ShareGoogleOCR", ocr);
		editor.commit();
	}
	
	//Picasa
	public boolean isPicasaShare(){
		return sharedPreferences.getBoolean("SharePicasa", false);
	}
	
	public void setPicasaShare(boolean bool){
		editor.putBoolean("SharePicasa", bool);
		editor.commit();
	}
	
	public String getPicasaAccount() {
		return sharedPreferences.getString("SharePicasaAccount", null);
	}
	
	public void setPicasaAccount(String account){
		editor.putString("SharePicasaAccount", account);
		editor.commit();
	}

	public String getPicasaToken() {
		return sharedPreferences.getString("SharePicasaToken", null);
	}

	public void setPicasaToken(String token) {
		editor.putString("SharePicasaToken", token);
		editor.commit();
	}
	
}
