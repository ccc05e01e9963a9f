/*
 * Robolectric tests of the folder picker, which is opened through the demo activity's
 * select-folder button and checked through its list, folder name and back views. open() can grant
 * the storage permissions first, then builds the activity, clicks the button and flushes fragment
 * transactions and the main looper before fetching the fragment by its "Select Folder" tag. The
 * helpers act on the dialog's views by id: names reads the File names from the adapter, tap clicks
 * a row by the position of its name, and addFolder fills in and confirms the new-folder dialog.
 * Folders are made under the picker's own root, which root() reads by reflection.
 */
package com.obdanex.directoryexplorer;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The config installs the toast shadow below for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExplorerDialogTest.NullTextToast.class)
public class ExplorerDialogTest {
    /** Android makes a toast of null text (the folder dialog does, then sets it); Robolectric's shadow can't. */
    @Implements(Toast.class)
    public static class NullTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Null text becomes an empty string, and any other text passes through unchanged.
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    /**
     * Set by each open() call, so the tests can reach the fragment manager and the shadow of the
     * most recently built activity.
     */
    private Activity mActivity;

    @Test
    public void browsesIntoVisibleFoldersAndBackUpToTheRootOnly() throws Exception {
        File root = root();
        // mkdirs makes both levels at once, which gives a nested folder to step into.
        new File(root, "Album/Disc").mkdirs();
        new File(root, ".hidden").mkdirs();
        new File(root, "song.mp3").createNewFile();
        ExplorerDialog d = open(true);
        assertTrue(names(d).contains("Album"));
        // Neither a dot-named folder nor a plain file may be listed.
        assertFalse(names(d).contains(".hidden") || names(d).contains("song.mp3"));
        // At the root the back arrow is hidden.
        assertEquals(View.GONE, view(d, R.id.ic_back).getVisibility());
        tap(d, "Album");
        assertEquals("Album", text(d, R.id.folder_name));
        assertEquals(View.VISIBLE, view(d, R.id.ic_back).getVisibility());
        assertEquals(List.of("Disc"), names(d));
        // The first click returns to the root and the second is pressed at the root, which must
        // leave the picker there, as the folder name check then shows.
        view(d, R.id.back).performClick();
        view(d, R.id.back).performClick();
        assertEquals(root.getName(), text(d, R.id.folder_name));
        assertTrue(names(d).contains("Album"));
    }

    @Test
    public void aRootThatCannotBeListedOpensEmpty() throws Exception {
        File root = root();
        // The root is moved aside and a plain file takes its name, so the picker's root can't be
        // listed; the finally block undoes both steps for the tests that follow.
        File aside = new File(root.getPath() + "-aside");
        root.mkdirs();
        // renameTo and createNewFile report failure by returning false, so this assert stops the
        // test before the checks run on a half-done setup.
        assertTrue(root.renameTo(aside) && root.createNewFile());
        try {
            assertEquals(List.of(), names(open(true)));
        } finally {
            root.delete();
            aside.renameTo(root);
        }
    }

    @Test
    public void createsANamedFolderAndRefusesAnInvalidName() throws Exception {
        ExplorerDialog d = open(true);
        addFolder(d, "a:b");
        // The test expects a name containing a colon to be refused, both by the toast text and by
        // the folder not appearing on disk.
        assertEquals("Invalid folder name", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root(), "a:b").exists());
        addFolder(d, "Made");
        assertTrue(new File(root(), "Made").isDirectory());
        // After a valid name the folder is created and the picker moves into it.
        assertEquals("Made", text(d, R.id.folder_name));
    }

    @Test
    public void selectHandsTheCurrentFolderOver() throws Exception {
        new File(root(), "Ringtones").mkdirs();
        ExplorerDialog d = open(true);
        tap(d, "Ringtones");
        view(d, R.id.select).performClick();
        // Runs the posted work, so the selection toast and the dismissal have happened before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertEquals("Selected Dir: " + new File(root(), "Ringtones").getPath(), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isAdded());
    }

    @Test
    public void backFromAFolderOutsideTheRootClosesAtTheTopOfTheDisk() throws Exception {
        // The first picker only grants permissions and sets mActivity; it is dismissed before the
        // second picker is shown straight from the fragment manager.
        open(true).dismiss();
        // Starting at the cache folder, outside the picker's root, lets back presses climb above
        // the root.
        ExplorerDialog d = ExplorerDialog.show(mActivity.getFragmentManager(), mActivity.getCacheDir().getPath(), 0, null);
        mActivity.getFragmentManager().executePendingTransactions();
        // The test counts on 50 presses being more than the depth of the cache path, so the last
        // presses arrive at the top of the disk, where the dialog is expected to close.
        for (int i = 0; i < 50; i++) {
            d.onBackPressed();
        }
        mActivity.getFragmentManager().executePendingTransactions();
        assertFalse(d.isAdded());
    }

    @Test
    public void asksForStorageAndClosesWhenRefused() throws Exception {
        ExplorerDialog d = open(false);
        // Robolectric records the permission request as an activity started for a result, and its
        // extra holds the permission names asked for.
        IntentForResult ask = shadowOf(mActivity).getNextStartedActivityForResult();
        String[] asked = ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, asked);
        // Answers with both permissions denied; -1 is PackageManager.PERMISSION_DENIED.
        shadowOf(mActivity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1, -1}));
        ShadowLooper.idleMainLooper();
        assertFalse(d.isAdded());
    }

    /** The picker's root: read once per JVM from the external storage folder of the test that first used it. */
    private static File root() throws Exception {
        // getDeclaredField together with setAccessible lets the test read a field that isn't
        // public, and get(null) reads it as a static field.
        Field f = ExplorerDialog.class.getDeclaredField("ROOT_INITIAL_DIRECTORY");
        f.setAccessible(true);
        return new File((String) f.get(null));
    }

    private ExplorerDialog open(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        }
        // A fresh activity is built on every call, so each open() replaces mActivity.
        mActivity = Robolectric.buildActivity(DemoActivity.class).setup().get();
        mActivity.findViewById(R.id.select_folder).performClick();
        mActivity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        // Null when the click left no fragment under that tag.
        return (ExplorerDialog) mActivity.getFragmentManager().findFragmentByTag("Select Folder");
    }

    private static void addFolder(ExplorerDialog d, String name) {
        view(d, R.id.add_folder).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ask.findViewById(R.id.custom)).getChildAt(0)).setText(name);
        ((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void tap(ExplorerDialog d, String name) {
        ListView list = (ListView) view(d, R.id.list);
        // The position is the name's index in names(), which walks the same adapter in order.
        list.performItemClick(null, names(d).indexOf(name), 0);
    }

    private static List<String> names(ExplorerDialog d) {
        ListView list = (ListView) view(d, R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a File, and only the last part of its path is kept.
            names.add(((File) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static View view(ExplorerDialog d, int id) {
        return d.getView().findViewById(id);
    }

    private static String text(ExplorerDialog d, int id) {
        return ((TextView) view(d, id)).getText().toString();
    }
}
