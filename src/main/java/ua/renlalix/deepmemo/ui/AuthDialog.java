/*
 * Collects an e-mail address and password in a title-less dialog, pre-filling the address from
 * stored credentials or else from the device's first Google account. The sync button checks the
 * pair on a worker thread while a progress dialog shows. It then moves back to the UI thread to
 * close both dialogs, store the pair only on success, toast on failure and report the result to
 * the optional listener.
 */
package ua.renlalix.deepmemo.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.network.gdata.Gmail;

public class AuthDialog extends Dialog implements  View.OnClickListener  {
    private EditText etEmail, etPwd;
    private Activity activity;

    /**
     * May be null, in which case the outcome is simply not reported.
     */
    private OnSynchronizeListener synchronizeListener;
    private UserCredentials userCredentials;

    public AuthDialog(Activity activity, OnSynchronizeListener synchronizeListener) {
        super(activity);
        this.activity = activity;
        this.synchronizeListener = synchronizeListener;
        userCredentials = new UserCredentials(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.auth_dialog);

        etEmail = (EditText)findViewById(R.id.txt_auth_email);
        // A stored non-empty address wins; otherwise the device accounts are asked, which may give
        // an empty string.
        String email = userCredentials.getGmailAccount();
        if (email != null && email.length() > 0) {
            etEmail.setText(userCredentials.getGmailAccount());
        }
        else email = getEmailFromAccounts();
        etEmail.setText(email);

        etPwd = (EditText)findViewById(R.id.txt_auth_password);
        Button button = (Button)findViewById(R.id.btn_auth_sync);
        button.setOnClickListener(this);
    }

    // Suggests the first Google account on the device as the e-mail
    private String getEmailFromAccounts() {
        AccountManager manager = AccountManager.get(activity);
        Account[] accounts = manager.getAccountsByType("com.google");
        String possibleEmail = "";
        // With no Google account the empty string is returned, so the field stays blank.
        if (accounts.length > 0) possibleEmail = accounts[0].name;
        return possibleEmail;
    }

    @Override
    public void onClick(View v) {
        // An empty address or password does nothing and keeps the dialog open.
        if (etEmail.getText().toString().length() == 0 ||
                etPwd.getText().toString().length() == 0) return;

        final ProgressDialog dialog = ProgressDialog.show(getContext(), "",
                getContext().getString(R.string.connecting_gmail_imap), true);
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Blocking call, hence the worker thread; the field text is read here, after the
                // tap, not captured beforehand.
                final boolean isOK = new Gmail(getContext()).checkAccount(etEmail.getText().toString(),
                                         etPwd.getText().toString());
                dialog.dismiss();
                // Dismissing this dialog and showing a toast must happen on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        if (isOK) {
                            userCredentials.setGmailAccount(etEmail.getText().toString());
                            userCredentials.setGmailPassword(etPwd.getText().toString());
                        }
                        else Toast.makeText(activity, R.string.notification_login_fail, Toast.LENGTH_SHORT).show();

                        // Fires for success and failure alike, after the credentials were stored
                        // when isOK is true.
                        if (synchronizeListener != null) synchronizeListener.onSynchrinize(isOK);
                    }
                });
            }
        }).start();
        dialog.show();
    }

    public static interface OnSynchronizeListener {
        public void onSynchrinize(boolean success);
    }
}
