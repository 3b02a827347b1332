/*
 * Reads the device contacts through the ContactsContract provider: users with an id and display
 * name sorted by name, a contact's photo, its phone numbers and its e-mail addresses.
 * getAdditionalInfo combines these, picking the first mobile number and the first e-mail address
 * and storing them on a user. Each query closes its cursor before returning.
 */
package ua.renlalix.deepmemo.ui.controller;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ua.renlalix.deepmemo.model.Email;
import ua.renlalix.deepmemo.model.Phone;
import ua.renlalix.deepmemo.model.User;

public class ContactsHelper {

	private Context mContext;
	private ContentResolver mContentResolver;

	public ContactsHelper(Context context) {
		super();
		mContext = context;
		mContentResolver = mContext.getContentResolver();
	}

	/**
	 * Returns null, not an empty list, when there are no contacts.
	 */
	public List<User> getContactList() {
		List<User> list = null;
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME };
		// COLLATE LOCALIZED sorts the display names by the device locale's rules.
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME
				+ " COLLATE LOCALIZED ASC";

		Cursor cursor = mContentResolver.query(uri, projection, null, null,
				sortOrder);
		if (cursor.getCount() != 0) {
			list = new ArrayList<User>(cursor.getCount());
			while (cursor.moveToNext()) {
				long contactId = cursor.getLong(cursor
						.getColumnIndex(ContactsContract.Contacts._ID));

				String displayName = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				User contact = new User();
				contact.setUsername(displayName);
				contact.setContactId(contactId);

				list.add(contact);
			}
		}
		cursor.close();
		return list;
	}

	public Bitmap getPhoto(long contactId) {
		Bitmap bitmap = null;
		Uri contactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(
				mContentResolver, contactUri);
		bitmap = BitmapFactory.decodeStream(is);
		// A null stream gives a null bitmap; otherwise the stream is closed and any close failure
		// is ignored.
		if (is == null) {
			bitmap = null;
		} else {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return bitmap;
	}

	/**
	 * Checks if a given contact has any phone numbers in their profile
	 * 
	 * @param contactId
	 *            id of the contact that should be checked for phone numbers
	 * @return true if phone numbers were found, false otherwise
	 */
	private boolean hasPhoneNumbers(long contactId) {
		Uri contactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);
		// The contact row is queried with all columns; if there is no row, the result is false.
		Cursor cursor = mContentResolver.query(contactUri, null, null, null,
				null);
		cursor.moveToFirst();
		boolean hasPhones = false;
		if (cursor.getCount() > 0) {
			String numberOfPhones = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Data.HAS_PHONE_NUMBER));
			// HAS_PHONE_NUMBER is read as text and parsed, so "1" gives true.
			if (Integer.parseInt(numberOfPhones) > 0) {
				hasPhones = true;
			}
		}
		cursor.close();
		return hasPhones;
	}

	public ArrayList<Phone> getPhoneNumbers(long contactId) {
		ArrayList<Phone> list = null;
		// Returns null when the contact has no phones, which getMobilePhone treats as no number.
		if (hasPhoneNumbers(contactId)) {
			String selection = ContactsContract.Data.CONTACT_ID + " = ?";
			String[] selectionArgs = { String.valueOf(contactId) };
			Cursor cursor = mContentResolver.query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					selection, selectionArgs, null);
			list = new ArrayList<Phone>();
			while (cursor.moveToNext()) {
				String number = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				int type = cursor
						.getInt(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				list.add(new Phone(number, type));
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Returns the number of the first mobile phone in the list, or null if
	 * there is none.
	 */
	public String getMobilePhone(List<Phone> phoneList) {
		String phone = null;
		if (phoneList != null && !phoneList.isEmpty()) {
			// The first mobile entry in list order wins: for home, mobile A, mobile B the result
			// is A.
			for (int i = 0; i < phoneList.size(); i++) {
				Phone p = phoneList.get(i);
				if (p.getType() == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
					phone = p.getNumber();
					break;
				}
			}
		}
		return phone;
	}

	public ArrayList<Email> getEmailAddresses(long id) {
		// Selects the e-mail rows by contact id; the result is never null but may be empty.
		Cursor emailCur = mContentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
				new String[] { String.valueOf(id) }, null);
		
		ArrayList<Email> emails= new ArrayList<Email>();
		
		while (emailCur.moveToNext()) {
			Email e = new Email(emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)),
					emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)));
			emails.add(e);
		}
		
		emailCur.close();
		return emails;
	}

	/**
	 * Returns the address of the first e-mail in the list, or null if the
	 * list is empty.
	 */
	public String getMainEmail(List<Email> emailList) {
		String email = null;
		if (emailList != null && !emailList.isEmpty()) {
			// Takes the first address in query order, whatever its type.
			Email e = emailList.get(0);	
			email = e.getData();			
		}
		return email;
	}
	
	public List<User> removeDuplicatesByName(List<User> contactList) {
        // The LinkedHashSet drops users that are equal under User's equals and hashCode and keeps
        // first occurrences in order; the given list is changed in place and returned.
        Set<User> set = new LinkedHashSet<User>(contactList);
		contactList.clear();
        contactList.addAll(set);
        return contactList;
    }

	/**
	 * Sets the main e-mail and the mobile phone on the given user, either of which may be null,
	 * and returns the same object.
	 */
	public User getAdditionalInfo(User u) {
		long contactId = u.getContactId();
		ContactsHelper contactsHelper = new ContactsHelper(mContext);
		List<Email> emailsList = contactsHelper.getEmailAddresses(contactId);
		List<Phone> phonesList = contactsHelper.getPhoneNumbers(contactId);
		String email = contactsHelper.getMainEmail(emailsList);
		String phone = contactsHelper.getMobilePhone(phonesList);
		u.setEmail(email);
		u.setPhone(phone);
		return u;
	}

}
