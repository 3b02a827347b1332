/*
 * Stand-in for the AOSP Email app's com.android.email.mail.Address: an e-mail address with an
 * optional personal name, and the parser of unencoded address lists that EmailAddressValidator
 * uses.
 */
package com.android.email.mail;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;

public class Address {

    private final String mAddress;
    private final String mPersonal;

    public Address(String address, String personal) {
        mAddress = address;
        mPersonal = personal;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPersonal() {
        return mPersonal;
    }

    /**
     * Parses a comma or semicolon separated list such as
     * "Ann &lt;ann@example.com&gt;, bob@example.com". Entries that are not valid addresses are
     * left out, so text without any valid address gives an empty array.
     */
    public static Address[] parseUnencoded(String addressList) {
        List<Address> addresses = new ArrayList<Address>();
        if (!TextUtils.isEmpty(addressList)) {
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(addressList)) {
                String address = token.getAddress();
                if (!TextUtils.isEmpty(address)
                        && Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                    String name = token.getName();
                    addresses.add(new Address(address, TextUtils.isEmpty(name) ? null : name));
                }
            }
        }
        return addresses.toArray(new Address[addresses.size()]);
    }
}
