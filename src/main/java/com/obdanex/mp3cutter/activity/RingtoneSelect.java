/*
 * Lists audio files from a Loader-backed cursor and sends the chosen file to a cutter, merger or
 * amplifier screen, or hands its path back to the caller. onCreate first refuses to run unless
 * external storage is mounted writable, then builds the list adapter and starts the loader under
 * LOADER_ID. Each change to the search text restarts that loader with a filter, and onLoadFinished
 * swaps the new cursor into the adapter. Row taps go through handleMusicSelection, and long taps
 * open a popup whose listener edits, shares, deletes or sets the file as a ringtone. Results from
 * the editor, the file picker and the write-settings screen all come back through
 * onActivityResult, keyed by request code.
 */
package com.obdanex.mp3cutter.activity;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.obdanex.mp3cutter.R;
import com.obdanex.mp3cutter.adapter.RingtonesCursorAdapter;
import com.obdanex.mp3cutter.utils.AppUtils;
import com.obdanex.mp3cutter.utils.DataLoader;
import com.obdanex.videoplayer.player.ToolBarActivity;

import java.io.File;

public class RingtoneSelect extends ToolBarActivity implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Values for the ACTION_TYPE extra, read in handleMusicSelection; a missing or unknown value
     * falls back to the cutter editor.
     */
    public final static int CUTTER = 1;
    public final static int MERGER = 2;
    public final static int AMPLIFIER = 3;
    public final static String ACTION_TYPE = "ACTION_TYPE";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     * REQUEST_CODE_EDIT shares the value 1 with CUTTER, but the two are never compared with each
     * other.
     */
    private final static int REQUEST_CODE_EDIT = 1;
    private final static int REQUEST_CODE_CHOOSE_CONTACT = 2;
    private static final int WRITE_SETTINGS_PERMISSIONS_REQ_CODE = 1000;
    private static final int GET_FILE_REQUEST_CODE = 1001;
    /**
     * Bundle key for the search filter string passed to restartLoader and read back in
     * onCreateLoader.
     */
    private static final String ARG_FILTER = "ARG_FILTER";
    private static final int LOADER_ID = 10;
    /**
     * Boolean intent extra; when true the screen only picks a file and returns its path to the
     * caller.
     */
    public static String GET_CONTENT_ACTION = "Get_Content";
    @BindView(R.id.pb_loading)
    ProgressBar mProgress;
    @BindView(R.id.lv_ringtone)
    ListView mRingList;
    @BindView(R.id.adView)
    AdView mAdView;
    RingtonesCursorAdapter mListAdapter;
    /**
     * True when the launching intent's action is ACTION_GET_CONTENT; it is passed on to the editor
     * as an extra.
     */
    private boolean mWasGetContentIntent;
    private boolean mFetchDataAction;
    /**
     * Ringtone Uri kept while the user is sent to grant the write-settings permission, so it can
     * be applied once the result returns.
     */
    private Uri mSelectedRingtoneUri;
    private MenuItem mSearchMenuItem;
    /**
     * Set after a file is opened from the list, so the next onStart collapses the search box.
     */
    private boolean mClearSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_select);
        // Views are bound before the storage check, so mAdView is not null in the later lifecycle
        // methods even if onCreate returns early.
        ButterKnife.bind(this);

        // Any state other than MEDIA_MOUNTED ends in a dialog whose OK button finishes the
        // activity. After such a return, the adapter is never created and the loader is never
        // started.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showFinalAlert(getResources().getText(R.string.sdcard_readonly));
            return;
        } else if (status.equals(Environment.MEDIA_SHARED)) {
            showFinalAlert(getResources().getText(R.string.sdcard_shared));
            return;
        } else if (!status.equals(Environment.MEDIA_MOUNTED)) {
            showFinalAlert(getResources().getText(R.string.no_sdcard));
            return;
        }

        Intent intent = getIntent();
         /*Identify intent is GET_CONTENT*/
        try {
            mWasGetContentIntent = intent.getAction().equals(
                    Intent.ACTION_GET_CONTENT);
        } catch (Exception e) {
            mWasGetContentIntent = false;
        }
         /*Fetch data action*/
        mFetchDataAction = intent.getBooleanExtra(GET_CONTENT_ACTION, false);
        // In fetch mode no icon-option listener is passed, so the per-row options popup is not
        // offered from the icon.
        mListAdapter = new RingtonesCursorAdapter(this, null, mFetchDataAction ? null : new RingtonesCursorAdapter.OnIconOptionClicked() {
            @Override
            public void onClick(View parentView, int position) {
                showPopupMenu(parentView, position);
            }
        });
        mListAdapter.setOnItemClickListener(new RingtonesCursorAdapter.OnItemClick() {
            @Override
            public void onItemClick(View view, int position) {
                AppUtils.hideSoftInput(getCurrentFocus(), RingtoneSelect.this);
                // getItem returns the adapter's cursor for that row; column 1 holds the path that
                // is routed onward.
                Cursor cur = (Cursor) mListAdapter.getItem(position);
                if (cur != null) {
                    String path = cur.getString(1);
                    handleMusicSelection(path);
                }
            }

            @Override
            public boolean onLongClick(View view, int position) {
                // Returning false in fetch mode leaves the long press unconsumed, so it behaves as
                // if no long-click handler existed.
                boolean handle = false;
                if (!mFetchDataAction) {
                    showPopupMenu(view, position);
                    handle = true;
                }
                return handle;
            }
        });
        mRingList.setAdapter(mListAdapter);

        // The ad container is only shown and an ad requested when a connected network exists.
        if (isNetworkAvailable()) {
            View adLayout = findViewById(R.id.ad_layout);
            adLayout.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            mAdView.loadAd(adRequest);
        }
        // The first load passes null args, so onCreateLoader receives a null filter and the list
        // starts unfiltered.
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    /**
     * Fetch mode takes priority over ACTION_TYPE. For example, with GET_CONTENT_ACTION=true and
     * ACTION_TYPE=MERGER, the path is returned to the caller instead of opening the merger.
     */
    private void handleMusicSelection(final String path) {
        Intent intent = getIntent();
        int action = intent.getIntExtra(RingtoneSelect.ACTION_TYPE, CUTTER);
        if (mFetchDataAction) {
            returnRingtone(path);
        } else if (action == MERGER) {
            startRingtoneMerge(path);
        } else if (action == AMPLIFIER) {
            startRingtoneAmplifier(path);
        } else {
            startRingdroidEditor(path);
        }
        mClearSearch = true;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // A null from getActiveNetworkInfo means there is no default network, which counts as
        // offline.
        return activeNetInfo != null && activeNetInfo.isConnected();
    }

    @Override
    protected void onStart() {
        super.onStart();
        //Clear search and hide edit box
        if (mClearSearch && mSearchMenuItem != null) {
            mSearchMenuItem.collapseActionView();
        }
        mClearSearch = false;
    }

    private void startRingtoneMerge(String ringPath) {
        Intent intent = new Intent(this, Merger.class);
        /*Set 1st File*/
        intent.setData(Uri.parse(ringPath == null ? "" : ringPath));
        startActivity(intent);
    }

    /**
     * Ends this screen with RESULT_OK and the path as the intent data, for the activity that
     * launched it in fetch mode.
     */
    private void returnRingtone(String ringPath) {
        Intent intent = new Intent();
        /*Set 1st File*/
        intent.setData(Uri.parse(ringPath == null ? "" : ringPath));
        setResult(RESULT_OK, intent);
        finish();
    }

    private void startRingtoneAmplifier(String ringPath) {
        Intent intent = new Intent(this, Amplifier.class);
        intent.setData(Uri.parse(ringPath == null ? "" : ringPath));
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        // Asks the runtime for a garbage collection each time the screen comes back to the
        // foreground.
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * Before Android M there is no separate write-settings grant to check, so the method returns
     * true at once. From M onward the system's canWrite answer is used.
     */
    public boolean checkWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked file is turned into a filesystem path by FileUtils.getPath and then routed like
        // a tapped list row. An empty path shows an error toast instead.
        if (requestCode == GET_FILE_REQUEST_CODE) {
            //User closed picker without selecting a file
            if (resultCode != RESULT_OK || data.getData() == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_no_file_selected), Toast.LENGTH_SHORT).show();
            } else {
                Uri fileUri = data.getData();
                String filePath = FileUtils.getPath(this, fileUri);
                if (!TextUtils.isEmpty(filePath)) {
                    handleMusicSelection(filePath);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_choose_file), Toast.LENGTH_SHORT).show();
                }
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == WRITE_SETTINGS_PERMISSIONS_REQ_CODE && checkWriteSettings()) {
            RingtoneManager.setActualDefaultRingtoneUri(this,
                    RingtoneManager.TYPE_RINGTONE, mSelectedRingtoneUri);
            Toast.makeText(this, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
            return;
        }

        // When the editor finishes with RESULT_OK, its result intent is passed straight back to
        // this activity's caller and the activity finishes.
        if (requestCode == REQUEST_CODE_EDIT && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
            return;
        }
    }

    /**
     * Always sets TYPE_RINGTONE, even for notification rows. The caller has already made sure the
     * write-settings permission is held.
     */
    private void setAsDefaultRingtoneOrNotification(String ringtonePath) {
        RingtoneManager.setActualDefaultRingtoneUri(this,
                RingtoneManager.TYPE_RINGTONE,
                AppUtils.getRingtoneUri(this, ringtonePath));
        Toast.makeText(getApplicationContext(), R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the file path and the type flags from the given cursor row, then asks the user to
     * confirm before anything is deleted.
     */
    private void confirmDelete(final Cursor c) {
        if (c != null) {
            final String filePath = c.getString(1);
            final String title = c.getString(3);
            final boolean isRingtone = c.getInt(7) != 0;
            final boolean isAlarm = c.getInt(8) != 0;
            final boolean isNotification = c.getInt(9) != 0;
            final boolean isMusic = c.getInt(10) != 0;

            CharSequence artist = getResources().getText(R.string.artist_name);

            CharSequence message = getResources().getText(R.string.confirm_delete);

            CharSequence titleText;
            // The title comes from the first flag that is set, in the order ringtone, alarm,
            // notification, music. A row flagged both alarm and music gets the alarm title; a row
            // with no flags gets the generic audio title.
            if (isRingtone) {
                titleText = getResources().getText(R.string.delete_ringtone);
            } else if (isAlarm) {
                titleText = getResources().getText(R.string.delete_alarm);
            } else if (isNotification) {
                titleText = getResources().getText(R.string.delete_notification);
            } else if (isMusic) {
                titleText = getResources().getText(R.string.delete_music);
            } else {
                titleText = getResources().getText(R.string.delete_audio);
            }

            new AlertDialog.Builder(this)
                    .setTitle(titleText)
                    .setMessage(message)
                    .setPositiveButton(R.string.delete_ok_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // The path was captured when the dialog was built, so the
                                    // delete does not depend on where the cursor points by the
                                    // time OK is pressed.
                                    onDelete(filePath);
                                }
                            })
                    .setNegativeButton(R.string.delete_cancel_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            })
                    .setCancelable(true)
                    .show();
        }
    }

    /**
     * An empty or null path is ignored. After a successful delete the system is notified about the
     * path; a failed delete shows an alert that leaves the activity open.
     */
    private void onDelete(String ringPath) {
        if (!TextUtils.isEmpty(ringPath)) {
            Uri uri = AppUtils.getRingtoneUri(this, ringPath);
            boolean deleted = FileUtils.deleteFile(ringPath);
            if (!deleted) {
                showAlert(getResources().getText(R.string.delete_failed));
            } else {
                AppUtils.notifySystem(this, ringPath);
            }
        }
    }

    /**
     * The contact screen receives the ringtone's Uri as ACTION_EDIT data. Any exception while
     * launching it is shown as an alert instead of crashing.
     */
    private void chooseContactForRingtone(String ringPath) {
        try {
            Intent intent = new Intent(this, ChooseContactActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.setData(AppUtils.getRingtoneUri(this, ringPath));
            startActivityForResult(intent, REQUEST_CODE_CHOOSE_CONTACT);
        } catch (Exception e) {
            showAlert(getResources().getText(R.string.error_choose_file));
        }
    }

    /**
     * A non-cancelable error dialog that only dismisses itself, unlike showFinalAlert.
     */
    private void showAlert(CharSequence message) {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.alert_title_failure))
                .setMessage(message)
                .setPositiveButton(
                        R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * A non-cancelable error dialog whose only button finishes the activity; it is used when
     * storage is unusable.
     */
    private void showFinalAlert(CharSequence message) {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.alert_title_failure))
                .setMessage(message)
                .setPositiveButton(
                        R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Started for a result so that onActivityResult can forward a RESULT_OK from the editor.
     * Launch failures are only logged.
     */
    private void startRingdroidEditor(String ringPath) {
        try {
            Intent intent = new Intent(this, RingtoneEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.setData(Uri.parse(ringPath));
            intent.putExtra("was_get_content_intent", mWasGetContentIntent);
            startActivityForResult(intent, REQUEST_CODE_EDIT);
        } catch (Exception e) {
            Log.e("Ringtone", "Couldn't start editor");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    /**
     * Rows whose notification flag (column 9) is non-zero get the notification menu; every other
     * row gets the ringtone menu. The listener keeps the cursor it was given so the chosen action
     * can read the row.
     */
    private void showPopupMenu(View v, int position) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        Cursor cursor = (Cursor) mListAdapter.getItem(position);
        if (cursor != null) {
            boolean isNotification = cursor.getInt(9) != 0;
            if (isNotification) {
                inflater.inflate(R.menu.notification_menu, popup.getMenu());
            } else {
                inflater.inflate(R.menu.ringtone_menu, popup.getMenu());
            }
            popup.setOnMenuItemClickListener(new PopupMenuItemClickListener(cursor));
            popup.show();
        }
    }

    /**
     * Submitting only hides the keyboard; filtering already happened on each text change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        AppUtils.hideSoftKey(this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Lowercases and trims the text before restarting the loader. The listener attached to the
        // SearchView in configureSearchView only trims.
        Bundle arg = new Bundle();
        arg.putString(ARG_FILTER, newText.toLowerCase().trim());
        getSupportLoaderManager().restartLoader(LOADER_ID, arg, this);
        return true;
    }

    @Override
    public boolean onCreateOpMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_options, menu);
        configureSearchView(menu);
        return true;
    }

    private void configureSearchView(Menu menu) {
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Stored so that onStart can collapse the search view after the user comes back from a
        // chosen file.
        mSearchMenuItem = menu.findItem(R.id.action_search);
        SearchView filter = (SearchView) mSearchMenuItem.getActionView();
        if (filter != null) {
            filter.setQueryHint(getString(R.string.search_edit_box));
            filter.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // The query listener is attached only if the inner edit text is found, so typing
            // filters the list only in that case.
            EditText searchEdit = (EditText) filter.findViewById(R.id.search_src_text);
            if (searchEdit != null) {
                searchEdit.setHintTextColor(Color.LTGRAY);
                searchEdit.setTextColor(Color.WHITE);
                // Keeps the typed query across configuration changes.
                searchEdit.setFreezesText(true);
                filter.setOnQueryTextListener(onQueryTextListener);
            }
            View searchPlate = filter.findViewById(R.id.search_plate);
            if (searchPlate != null) {
                searchPlate.setBackgroundColor(Color.TRANSPARENT);
            }
            // Both callbacks return true, which allows the search item to expand and collapse
            // normally.
            MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search),
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            return true;
                        }
                    });
        }
    }

    /**
     * The query listener actually attached to the SearchView. Every keystroke restarts the loader
     * with the trimmed text, replacing the current cursor.
     */
    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            //Do nothing
            return false;
        }

        @Override
        public boolean onQueryTextChange(String text) {
            Bundle arg = new Bundle();
            arg.putString(ARG_FILTER, text.trim());
            getSupportLoaderManager().restartLoader(LOADER_ID, arg, RingtoneSelect.this);
            return true;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = false;
        switch (item.getItemId()) {
            case R.id.action_pick_file:
                pickAudioFile();
                handle = true;
                break;
        }
        // Items not handled here go to the superclass.
        return handle ? handle : super.onOptionsItemSelected(item);
    }

    // Pick a file from local storage
    void pickAudioFile() {
        // Limits the chooser to audio MIME types. If no app can handle it, the exception is
        // swallowed and nothing happens.
        Intent target = FileUtils.createGetContentIntent();
        target.setType("audio/*");
        Intent intent = Intent.createChooser(target, getString(R.string.pick_file));
        try {
            startActivityForResult(intent, GET_FILE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
        }
    }

    private void notifySystem(String filePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(filePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    public void goToSettings() {
        // Opens the system page for this package's write-settings permission. The outcome comes
        // back under WRITE_SETTINGS_PERMISSIONS_REQ_CODE.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, WRITE_SETTINGS_PERMISSIONS_REQ_CODE);
    }

    /**
     * Uses the framework AlertDialog with this app's dialog theme. A resource id of 0 leaves that
     * button or the whole dialog out, and nothing is shown while the activity is finishing.
     */
    private void showAlertDialog(@StringRes int messageTxtId, @StringRes int positiveTextId, DialogInterface.OnClickListener okListener, @StringRes int negativeTextId, DialogInterface.OnClickListener cancelListener) {
        if (!isFinishing() && messageTxtId > 0) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.Theme_UserDialog)
                    .setMessage(messageTxtId);

            if (positiveTextId > 0) {
                builder.setPositiveButton(positiveTextId, okListener);
            }

            if (negativeTextId > 0) {
                builder.setNegativeButton(negativeTextId, cancelListener);
            }
            builder.create().show();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null filter (first load or missing args) is passed on as is to DataLoader.
        return DataLoader.getLoader(this, args != null ? args.getString(ARG_FILTER) : null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The spinner is only hidden here, after the first cursor arrives.
        mProgress.setVisibility(View.INVISIBLE);
        mListAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the loader's cursor once the loader resets it.
        mListAdapter.changeCursor(null);
    }

    /**
     * Handles popup choices for the single row whose cursor it holds. Unknown item ids return
     * false.
     */
    private class PopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        Cursor cursor;

        private PopupMenuItemClickListener(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean handle = false;
            // A null cursor is reported as handled so that nothing further happens.
            if (cursor == null) {
                handle = true;
            } else {
                AppUtils.hideSoftInput(getCurrentFocus(), RingtoneSelect.this);
                String path = cursor.getString(1);
                switch (item.getItemId()) {
                    case R.id.edit_music:
                        startRingdroidEditor(path);
                        // As with a list tap, the search view is collapsed when the user comes
                        // back.
                        mClearSearch = true;
                        handle = true;
                        break;
                    case R.id.contact_ringtone:
                        chooseContactForRingtone(path);
                        mClearSearch = true;
                        handle = true;
                        break;
                    case R.id.share_music:
                        Intent sendIntent = AppUtils.getShareFileIntent(new File(path), RingtoneSelect.this);
                        // A null share intent from AppUtils means the file could not be shared, so
                        // a toast is shown instead of the chooser.
                        if (sendIntent == null) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.file_not_exist), Toast.LENGTH_LONG).show();
                        } else {
                            startActivity(Intent.createChooser(sendIntent, "Select app to share with"));
                        }
                        handle = true;
                        break;
                    case R.id.default_ringtone:
                        // Without the permission, the Uri is stored first and the user is asked to
                        // continue to settings; onActivityResult then sets it. Cancel passes a
                        // null listener, so the dialog just closes.
                        if (checkWriteSettings()) {
                            setAsDefaultRingtoneOrNotification(path);
                        } else {
                            mSelectedRingtoneUri = AppUtils.getRingtoneUri(RingtoneSelect.this, path);
                            showAlertDialog(R.string.msg_you_need_wrtite_settings, R.string.continueText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goToSettings();
                                }
                            }, R.string.cancel, null);
                        }
                        handle = true;
                        break;
                    case R.id.delete_msic:
                        // Passes the held cursor so confirmDelete reads the path and type flags
                        // from this row.
                        confirmDelete(cursor);
                        handle = true;
                        break;
                }
            }
            return handle;
        }
    }
}
