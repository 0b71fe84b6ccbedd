package com.huawei.it.w3m.im.contact.fragment;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import com.huawei.it.w3m.im.Provider;

/**
 * The device's phone book for a test: people (one row each in Contacts) and their numbers (Phone rows,
 * read per contact id). Register with Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY).
 */
public class PhoneBook extends Provider {

    public static final List<String> NUMBERS = new ArrayList<String>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor people = new MatrixCursor(new String[] {ContactsContract.Contacts._ID});
            for (int i = 0; i < NUMBERS.size(); i++) {
                people.addRow(new Object[] {String.valueOf(i)});
            }
            return people;
        }
        MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
        int id = Integer.parseInt(selection.substring(selection.indexOf('=') + 1).trim());
        phones.addRow(new Object[] {NUMBERS.get(id)});
        return phones;
    }
}
