/*
 * Checks contact read and write access on create and requests it if missing; the list is filled
 * only once access is granted, and a denial finishes the activity. Contacts are sorted by display
 * name. After the tapped contact's ringtone is updated, the activity shows a toast with the
 * contact's name, sets RESULT_OK and finishes.
 */
package com.obdanex.mp3cutter.activity;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.obdanex.directoryexplorer.helper.PermissionUtils;
import com.obdanex.mp3cutter.R;

/**
 * Lists the contacts and sets the audio file given as intent data as the ringtone of the
 * tapped contact.
 */
public class ChooseContactActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Lets onRequestPermissionsResult tell this request apart from others, which go to super.
     */
    private static final int CONTACTS_REQUEST = 1;
    /**
     * Both are needed: reading fills the list and writing stores the ringtone.
     */
    private static final String[] PERMISSIONS_CONTACTS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    private ListView mContactList;
    private SimpleCursorAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_contact);
        mContactList = (ListView) findViewById(R.id.lv_contacts);
        mContactList.setOnItemClickListener(this);
        if (PermissionUtils.hasSelfPermissions(this, PERMISSIONS_CONTACTS)) {
            listContacts();
        } else {
            PermissionUtils.requestPermissions(this, PERMISSIONS_CONTACTS, CONTACTS_REQUEST);
        }
    }

    private void listContacts() {
        // The _ID column lets the adapter report each row's contact id as the item id that
        // onItemClick uses.
        Cursor cursor = getContentResolver().query(Contacts.CONTENT_URI,
                new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, null, null, Contacts.DISPLAY_NAME);
        mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0);
        mContactList.setAdapter(mAdapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CONTACTS_REQUEST) {
            // verifyPermissions is false for an empty grantResults array, so that case also
            // finishes the activity.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                listContacts();
            } else {
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter returns its cursor moved to the tapped row; index 1 is DISPLAY_NAME in the
        // projection used by listContacts.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        String name = cursor.getString(1);
        ContentValues values = new ContentValues();
        // The activity must be started with a data URI; without one, getData() returns null and
        // this line throws.
        values.put(Contacts.CUSTOM_RINGTONE, getIntent().getData().toString());
        getContentResolver().update(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), values, null, null);
        Toast.makeText(this, getString(R.string.home_contact_ringtone_set, name), Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            // Swapping in a null cursor closes the contacts cursor held by the adapter. mAdapter
            // stays null if access was never granted.
            mAdapter.changeCursor(null);
        }
    }
}
