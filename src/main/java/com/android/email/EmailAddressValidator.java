package com.android.email;

import android.widget.AutoCompleteTextView;

import com.android.email.mail.Address;

/**
 * Email address validator for {@link AutoCompleteTextView}.
 */
public class EmailAddressValidator implements AutoCompleteTextView.Validator {

    /**
     * Text is valid when it parses to at least one address.
     */
    public boolean isValid(CharSequence text) {
        return Address.parseUnencoded(text.toString()).length > 0;
    }

    /**
     * Whatever fails validation is replaced by the empty string, so it is cleared.
     */
    public CharSequence fixText(CharSequence invalidText) {
        return "";
    }

}
