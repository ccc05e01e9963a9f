/*
 * Robolectric tests of the home grid, the audio list and the contact chooser, run against an
 * in-memory SQLite database that a fake content provider serves for both the "media" and
 * "com.android.contacts" authorities. Before each test, setUp builds an audio table of four rows,
 * each pointing at an empty file it creates under the external Music folder, plus an empty
 * contacts table, then mounts storage. Tests click through the activities and check the intents
 * they start, the dialogs and toasts they show, and the rows the database ends up holding. Helpers
 * answer permission requests as the system would, wait for list rows to load, and read rows and
 * popup menus back as text.
 */
package com.obdanex.mp3cutter.activity;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdanex.mp3cutter.R;
import com.obdanex.mp3cutter.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The h1000dp qualifier gives a tall screen, which lets the four sections and the list rows fit as
 * laid-out children that getChildAt can reach.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class HomeTest {
    /**
     * The two storage permissions the home screen asks for together, in the order the
     * assertArrayEquals checks expect.
     */
    private static final String[] STORAGE = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Each file sits under Music in external storage; setUp creates it empty and points one audio
     * row at its path.
     */
    private final File mBeat = music("beat.mp3");
    private final File mBell = music("my.bell.ogg");
    private final File mWake = music("wake.mp3");
    private final File mPing = music("ping.ogg");
    /**
     * Expected rows in the form rows() builds: title|artist|album|icon resource. BELL expects
     * "my.bell" although its stored title is empty, so the list is expected to fall back to the
     * file name without its last extension ("my.bell.ogg" gives "my.bell"). Each icon matches the
     * row's is_* flag: music, ringtone, alarm, notification.
     */
    private static final String BEAT = "Beat|DJ|Dance|" + R.drawable.ic_music;
    private static final String BELL = "my.bell|Acme|Tones|" + R.drawable.ic_ringtone;
    private static final String WAKE = "Wake|Clock|Beats|" + R.drawable.ic_alarm;
    private static final String PING = "Ping|Beatrix|Alerts|" + R.drawable.ic_notification;

    /** The media store and contacts provider: an SQLite table each, queried as the app asks. */
    public static class Store extends ContentProvider {
        /**
         * Static so that the provider instances Robolectric creates and the test share one
         * database; setUp replaces it before every test.
         */
        static SQLiteDatabase sDb;

        /**
         * Picks the table by authority alone: "media" URIs read audio, and every other authority,
         * here only the contacts one, reads contacts. Path segments are ignored.
         */
        private static String table(Uri uri) {
            return "media".equals(uri.getAuthority()) ? "audio" : "contacts";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selection, arguments and order go straight to SQLite; grouping and having are left
            // unused.
            return sDb.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Ignores the selection and updates just the row whose _id is the URI's last path
            // segment, e.g. a contacts URI ending in /7 gives "_id=7".
            return sDb.update(table(uri), values, "_id=" + ContentUris.parseId(uri), null);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // create(null) opens a fresh in-memory database, so no rows carry over from one test to
        // the next.
        Store.sDb = SQLiteDatabase.create(null);
        // Columns are untyped, so SQLite stores whatever is inserted. The four is_* flags stay
        // NULL except the one audio() sets to 1.
        Store.sDb.execSQL("CREATE TABLE audio(_id INTEGER PRIMARY KEY, _data, title, artist, album,"
                + " duration, album_id, is_ringtone, is_alarm, is_notification, is_music)");
        Store.sDb.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name, custom_ringtone)");
        audio(1, mBeat, "'Beat', 'DJ', 'Dance'", "is_music");
        // The empty title lets the list's fallback to the file name be checked.
        audio(2, mBell, "'', 'Acme', 'Tones'", "is_ringtone");
        audio(3, mWake, "'Wake', 'Clock', 'Beats'", "is_alarm");
        audio(4, mPing, "'Ping', 'Beatrix', 'Alerts'", "is_notification");
        // Both authorities map to the same Store class and so to the same static database.
        Robolectric.setupContentProvider(Store.class, "media");
        Robolectric.setupContentProvider(Store.class, "com.android.contacts");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Called during field initialisation, so the paths are fixed before setUp runs, e.g. <external
     * storage>/Music/beat.mp3.
     */
    private static File music(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Music/" + name);
    }

    /**
     * titleArtistAlbum is spliced into the SQL as ready-quoted literals and type names the flag
     * column; only id and path are bound. For example audio(1, mBeat, "'Beat', 'DJ', 'Dance'",
     * "is_music") runs INSERT INTO audio(_id, _data, title, artist, album, is_music) VALUES(?, ?,
     * 'Beat', 'DJ', 'Dance', 1) with 1 and the path bound.
     */
    private static void audio(int id, File file, String titleArtistAlbum, String type) throws Exception {
        // The file is created on disk before its row is inserted; mkdirs covers a Music folder
        // that does not exist yet.
        file.getParentFile().mkdirs();
        file.createNewFile();
        Store.sDb.execSQL("INSERT INTO audio(_id, _data, title, artist, album, " + type + ") VALUES(?, ?, "
                + titleArtistAlbum + ", 1)", new Object[]{id, file.getPath()});
    }

    @Test
    public void homeOpensEachSectionAndThePrivacyPolicy() {
        shadowOf(mApp).grantPermissions(STORAGE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] titles = {"Cut", "Merge", "Amplify", "Record"};
        // Sections 0 to 2 open RingtoneSelect with ACTION_TYPE 1, 2 and 3; section 3 opens the
        // editor on the data "record" instead.
        for (int i = 0; i < 4; i++) {
            View section = section(home, i);
            assertEquals(titles[i], text(section, R.id.tv_grid_item_row));
            section.performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            if (i < 3) {
                assertStarted(RingtoneSelect.class, null, started);
                assertEquals(i + 1, started.getIntExtra(RingtoneSelect.ACTION_TYPE, 0));
            } else {
                assertStarted(RingtoneEditActivity.class, "record", started);
                assertEquals(Intent.ACTION_EDIT, started.getAction());
            }
        }
        // The menu's policy item opens the privacy policy through an ACTION_VIEW intent.
        assertTrue(shadowOf(home).clickMenuItem(R.id.policy));
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://privacy-policy.example/", web.getDataString());
    }

    @Test
    public void homeResumesAndPausesOnceEachTime() {
        final List<String> calls = new ArrayList<>();
        // Records every resume and pause of any activity in the application; only MainActivity
        // runs in this test.
        mApp.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) { calls.add("resumed"); }
            public void onActivityPaused(Activity a) { calls.add("paused"); }
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
        // setup() already creates, starts and resumes, so this chain yields two resumes and two
        // pauses; any extra lifecycle call inside MainActivity would lengthen the list.
        Robolectric.buildActivity(MainActivity.class).setup().pause().resume().pause();
        assertEquals(List.of("resumed", "paused", "resumed", "paused"), calls);
    }

    @Test
    public void homeExplainsAsksAndRetriesTheStoragePermissions() {
        // With the rationale flag set, the first tap must explain before asking.
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Section 1 is Merge, which needs storage, so nothing starts until access is granted.
        section(home, 1).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.permission_storage_rationale), text(rationale, android.R.id.message));
        click(rationale, "Grant");
        // Denying both permissions brings up the "not granted" dialog.
        assertArrayEquals(STORAGE, answer(home, PERMISSION_DENIED));
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.storage_permission_not_granted), text(refused, android.R.id.message));
        // Try again sends a new request rather than showing a new dialog, so the latest dialog is
        // still the refusal and answer() below finds the new request pending.
        click(refused, "Try again");
        assertSame(refused, ShadowDialog.getLatestDialog());
        shadowOf(mApp).grantPermissions(STORAGE);
        assertArrayEquals(STORAGE, answer(home, PERMISSION_GRANTED));
        // Once granted, the earlier tap completes: Merge opens RingtoneSelect with type 2.
        assertEquals(2, shadowOf(home).getNextStartedActivity().getIntExtra(RingtoneSelect.ACTION_TYPE, 0));
    }

    @Test
    public void musicListShowsFilesAndSearchNarrowsThem() throws Exception {
        RingtoneSelect list = list(new Intent().putExtra(RingtoneSelect.ACTION_TYPE, RingtoneSelect.MERGER), 4);
        // The order matches sorting on the stored title, where BELL's empty title comes first.
        assertEquals(Arrays.asList(BELL, BEAT, PING, WAKE), rows(list));
        MenuItem search = list.getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("beat", false);
        waitForRows(list, 3);
        assertEquals(Arrays.asList(BEAT, PING, WAKE), rows(list));
        // Row 2 of the narrowed list is WAKE, which opens in Merger.
        row(list, 2).performClick();
        assertStarted(Merger.class, mWake.getPath(), shadowOf(list).getNextStartedActivity());
        ((SearchView) search.getActionView()).setQuery("", false);
        // Clearing the query brings all four rows back.
        waitForRows(list, 4);
    }

    @Test
    public void tappedFileGoesWhereTheCallerAsked() throws Exception {
        // With CUTTER, row 1 (BEAT) opens in the editor.
        RingtoneSelect cut = list(new Intent().putExtra(RingtoneSelect.ACTION_TYPE, RingtoneSelect.CUTTER), 4);
        row(cut, 1).performClick();
        Intent edit = shadowOf(cut).getNextStartedActivity();
        assertStarted(RingtoneEditActivity.class, mBeat.getPath(), edit);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The default of true makes this check fail if the extra is missing.
        assertFalse(edit.getBooleanExtra("was_get_content_intent", true));

        // With AMPLIFIER, row 3 (WAKE) opens in Amplifier.
        RingtoneSelect amplify = list(new Intent().putExtra(RingtoneSelect.ACTION_TYPE, RingtoneSelect.AMPLIFIER), 4);
        row(amplify, 3).performClick();
        assertStarted(Amplifier.class, mWake.getPath(), shadowOf(amplify).getNextStartedActivity());

        // With GET_CONTENT_ACTION the list acts as a picker: the tapped file (row 2, PING) comes
        // back as the result path and the list finishes.
        RingtoneSelect pick = list(new Intent().putExtra(RingtoneSelect.GET_CONTENT_ACTION, true), 4);
        row(pick, 2).performClick();
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(mPing.getPath(), shadowOf(pick).getResultIntent().getDataString());

        // A plain ACTION_GET_CONTENT request instead routes the file (row 0, BELL) through the
        // editor, flagged with was_get_content_intent, and returns the editor's result as its own.
        RingtoneSelect other = list(new Intent(Intent.ACTION_GET_CONTENT), 4);
        row(other, 0).performClick();
        Intent toEditor = shadowOf(other).getNextStartedActivity();
        assertStarted(RingtoneEditActivity.class, mBell.getPath(), toEditor);
        assertTrue(toEditor.getBooleanExtra("was_get_content_intent", false));
        Intent cutFile = new Intent().setData(Uri.parse("content://media/external/audio/media/9"));
        shadowOf(other).receiveResult(toEditor, Activity.RESULT_OK, cutFile);
        assertTrue(other.isFinishing());
        // The very same Intent object comes back, so the list passes the editor's result on
        // unchanged.
        assertSame(cutFile, shadowOf(other).getResultIntent());
    }

    @Test
    public void fileMenuDeletesAfterConfirmingAndAssignsToAContact() throws Exception {
        RingtoneSelect list = list(new Intent(), 4);
        // Row 1 is BEAT, a music file, hence the "Delete music" title.
        menu(list, 1, "Delete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete music", text(confirm, R.id.alertTitle));
        // The file must still exist while the confirmation is open and be gone only after it is
        // accepted.
        assertTrue(mBeat.exists());
        click(confirm, "Delete");
        assertFalse(mBeat.exists());
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        // The last broadcast asks the media scanner to rescan the deleted file's URI.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(mBeat), scan.getData());

        // Row 2 is PING, whose _id is 4, so the contact chooser gets the media URI ending in 4.
        menu(list, 2, "Set as contact ringtone");
        Intent choose = shadowOf(list).getNextStartedActivity();
        assertStarted(ChooseContactActivity.class, "content://media/external/audio/media/4", choose);
        assertEquals(Intent.ACTION_EDIT, choose.getAction());
    }

    @Test
    public void fileMenuSharesExistingFilesOnlyAndFitsTheFileType() throws Exception {
        RingtoneSelect list = list(new Intent(), 4);
        // Row 0 (BELL, a ringtone) lists five items while row 2 (PING, a notification) lists four,
        // so the menu depends on the file's type.
        assertEquals(5, menu(list, 0, null).size());
        assertEquals("[Edit, Set as contact ringtone, Share, Delete]", menu(list, 2, null).toString());
        // Row 3 is WAKE; sharing wraps an ACTION_SEND of its file URI in a chooser.
        menu(list, 3, "Share");
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(mWake), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // PING's file is removed from disk while its row stays listed, so Share must refuse with a
        // toast.
        assertTrue(mPing.delete());
        menu(list, 2, "Share");
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(list.getString(R.string.file_not_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactChosenGetsTheFileAsRingtone() {
        // Zoe gets _id 7 and Adam 5, inserted out of name order.
        Store.sDb.execSQL("INSERT INTO contacts VALUES(7, 'Zoe', NULL), (5, 'Adam', NULL)");
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("content://media/external/audio/media/3"));
        ChooseContactActivity refused = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().get();
        // Denying the contact permissions closes the chooser.
        assertArrayEquals(new String[]{READ_CONTACTS, WRITE_CONTACTS}, answer(refused, PERMISSION_DENIED));
        assertTrue(refused.isFinishing());

        ChooseContactActivity choose = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().get();
        shadowOf(mApp).grantPermissions(READ_CONTACTS, WRITE_CONTACTS);
        answer(choose, PERMISSION_GRANTED);
        ListView contacts = (ListView) choose.findViewById(R.id.lv_contacts);
        // Zoe sits at position 1 after Adam, so contacts are listed by name.
        assertEquals("Zoe", text(contacts.getChildAt(1), android.R.id.text1));
        contacts.performItemClick(contacts.getChildAt(1), 1, contacts.getItemIdAtPosition(1));
        assertEquals("Ringtone set for Zoe", ShadowToast.getTextOfLatestToast());
        // Only Zoe's row (7) gets the media URI; Adam's (5) keeps NULL, shown as "-". group_concat
        // reads the rows in _id order here, giving "5:-,7:...".
        assertEquals("5:-,7:content://media/external/audio/media/3", DatabaseUtils.stringForQuery(Store.sDb,
                "SELECT group_concat(_id || ':' || IFNULL(custom_ringtone, '-')) FROM contacts", null));
        assertTrue(choose.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
    }

    /** Answers the activity's pending permission request as the system does; returns the permissions asked. */
    private static String[] answer(Activity activity, int result) {
        // The permission request is recorded as an activity started for result, so one must be
        // pending or this throws.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every permission asked gets the same result.
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Runs the work the activity posts from its permission callback before the caller checks
        // anything.
        ShadowLooper.idleMainLooper();
        return names;
    }

    private static void assertStarted(Class<?> activity, String data, Intent started) {
        // Compares the target class and the data string; passing null expects an intent with no
        // data.
        assertEquals(activity.getName(), started.getComponent().getClassName());
        assertEquals(data, started.getDataString());
    }

    private static void click(AlertDialog dialog, String button) {
        // Checks the label first so that clicking the wrong dialog fails instead of passing
        // silently.
        assertEquals(button, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the looper so the work the click handler posts has finished.
        ShadowLooper.idleMainLooper();
    }

    private static View section(MainActivity home, int index) {
        // Idles first so the grid has laid out its children; the index counts laid-out children.
        ShadowLooper.idleMainLooper();
        return ((GridView) home.findViewById(R.id.grid_view)).getChildAt(index).findViewById(R.id.grid_item_row);
    }

    private static RingtoneSelect list(Intent intent, int rows) throws Exception {
        RingtoneSelect list = Robolectric.buildActivity(RingtoneSelect.class, intent).setup().get();
        waitForRows(list, rows);
        return list;
    }

    private static void waitForRows(RingtoneSelect list, int count) throws Exception {
        ListView rows = (ListView) list.findViewById(R.id.lv_ringtone);
        // Waits for the adapter to hold count rows and for as many row views to be laid out, since
        // rows() and row() read the children.
        TestSupport.waitFor(() -> rows.getCount() == count && rows.getChildCount() == count);
    }

    private static View row(RingtoneSelect list, int index) {
        return ((ListView) list.findViewById(R.id.lv_ringtone)).getChildAt(index);
    }

    /** The shown rows as title|artist|album|type icon. */
    private static List<String> rows(RingtoneSelect list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((ListView) list.findViewById(R.id.lv_ringtone)).getChildCount(); i++) {
            View row = row(list, i);
            ImageView type = row.findViewById(R.id.iv_type);
            // The icon is compared by the resource id it was created from, matching the R.drawable
            // ids in the expected strings.
            rows.add(text(row, R.id.title) + "|" + text(row, R.id.artist) + "|" + text(row, R.id.album) + "|"
                    + shadowOf(type.getDrawable()).getCreatedFromResId());
        }
        return rows;
    }

    /** Opens the row's options popup and taps the item titled click, if any; returns the titles. */
    private List<String> menu(RingtoneSelect list, int row, String click) {
        // Taps the row's options icon, then reads the most recently opened popup window, whose
        // content is a list of MenuItems.
        row(list, row).findViewById(R.id.iv_options).performClick();
        ShadowLooper.idleMainLooper();
        ListView items = (ListView) shadowOf(mApp).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
            // Keeps collecting after a match so the full title list is returned; with click null
            // nothing is tapped.
            if (titles.get(i).equals(click)) {
                // The item click is made with no view, using the position as id.
                items.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
