/*
 * Robolectric tests of ExportFileDialog, opened either through DemoActivity's save button, which
 * toasts the chosen file, or through ExportFileDialog.show with a callback that stores the OutFile
 * in a one-element array. Helpers flush fragment transactions and the main looper after each step
 * so the dialog, and any folder picker it opens, can be found by tag. Some tests recreate the
 * activity and fetch the dialog again by tag, checking that a turned dialog still delivers. One
 * test swaps the static EXTERNAL_DIR and restores it afterwards.
 */
package com.obdanex.savefiledialog;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdanex.directoryexplorer.ExplorerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ExportFileDialogTest {
    /**
     * JUnit builds a new test object for each test, so every test gets its own activity, already
     * set up to resumed.
     */
    private final ActivityController<DemoActivity> mController = Robolectric.buildActivity(DemoActivity.class).setup();
    /**
     * Reassigned after each recreate, since the controller then holds a new activity.
     */
    private Activity mActivity = mController.get();

    @Test
    public void demoDoneHandsOverTheDefaultNameInExternalStorage() {
        DialogFragment d = demo();
        // The folder is shown relative to EXTERNAL_DIR, whose root reads "/".
        assertEquals("/", text(d, R.id.directory));
        assertEquals(".mp3", text(d, R.id.format));
        String name = text(d, R.id.file_name);
        // The default name is made of digits.
        assertTrue(name.matches("\\d+"));
        TextView done = (TextView) view(d, R.id.done_action);
        // The button must be at least as wide as its text plus padding, so the label is not
        // clipped.
        assertTrue(done.getWidth() >= done.getTotalPaddingLeft() + done.getTotalPaddingRight()
                + done.getPaint().measureText(done.getText().toString()));
        click(d, R.id.done_action);
        // The demo toasts the full path: EXTERNAL_DIR joined with the name plus ".mp3".
        assertEquals("File Info: " + new File(ExportFileDialog.EXTERNAL_DIR, name + ".mp3"), ShadowToast.getTextOfLatestToast());
        // Done dismisses the dialog.
        assertFalse(d.isAdded());
    }

    @Test
    public void aDialogRecreatedByATurnStillHandsOverItsFile() {
        // The typed name must survive the recreation.
        type(demo(), R.id.file_name, "Turned");
        mController.recreate();
        mActivity = mController.get();
        // The recreated dialog is looked up again by its tag.
        click(shown("Export Dialog"), R.id.done_action);
        assertEquals("File Info: " + new File(ExportFileDialog.EXTERNAL_DIR, "Turned.mp3"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void defaultNameSkipsNamesAlreadyTaken() throws Exception {
        File dir = new File(ExportFileDialog.EXTERNAL_DIR, "Taken");
        dir.mkdirs();
        // With song.mp3 and song1.mp3 taken, the default becomes song2, the first free number.
        new File(dir, "song.mp3").createNewFile();
        new File(dir, "song1.mp3").createNewFile();
        assertEquals("song2", text(show(dir, new OutFile[1]), R.id.file_name));
    }

    @Test
    public void refusesAnInvalidNameThenHandsOverPathAndTags() {
        File dir = new File(ExportFileDialog.EXTERNAL_DIR, "Music");
        OutFile[] out = new OutFile[1];
        DialogFragment d = show(dir, out);
        // A folder under EXTERNAL_DIR is shown relative to it, between slashes.
        assertEquals("/Music/", text(d, R.id.directory));
        assertEquals(View.GONE, view(d, R.id.meta_info).getVisibility());
        // The tag fields stay hidden until More options is tapped.
        click(d, R.id.more_options);
        assertEquals(View.VISIBLE, view(d, R.id.meta_info).getVisibility());
        // A slash makes the name invalid: a toast, no callback, and the dialog stays open.
        type(d, R.id.file_name, "a/b");
        click(d, R.id.done_action);
        assertEquals("Invalid file name", ShadowToast.getTextOfLatestToast());
        assertNull(out[0]);
        assertTrue(d.isAdded());
        type(d, R.id.file_name, "Take 2");
        type(d, R.id.ed_title, "Title");
        type(d, R.id.ed_artist, "Artist");
        type(d, R.id.ed_album, "Album");
        click(d, R.id.done_action);
        // path joins the folder, name and extension; name carries the extension but no folder.
        assertEquals(new File(dir, "Take 2.mp3").getPath(), out[0].path);
        assertEquals("Take 2.mp3", out[0].name);
        assertEquals("Title Artist Album", out[0].title + " " + out[0].artist + " " + out[0].album);
        assertFalse(d.isAdded());
    }

    @Test
    public void aFolderOutsideExternalStorageIsKeptWhole() {
        // The app's cache folder lies outside EXTERNAL_DIR.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Out");
        OutFile[] out = new OutFile[1];
        click(show(dir, out), R.id.done_action);
        // The folder is used as given rather than made relative, with the base name passed to
        // show.
        assertEquals(new File(dir, "song.mp3").getPath(), out[0].path);
    }

    @Test
    public void aFolderPickedInTheExplorerBecomesTheSaveFolder() throws Exception {
        // ExplorerDialog's root and EXTERNAL_DIR are each read once per JVM, maybe in different tests.
        Field f = ExplorerDialog.class.getDeclaredField("ROOT_INITIAL_DIRECTORY");
        f.setAccessible(true);
        File external = ExportFileDialog.EXTERNAL_DIR;
        // Points EXTERNAL_DIR at the explorer's root so both dialogs agree on what "/" is; finally
        // puts the old value back for later tests.
        ExportFileDialog.EXTERNAL_DIR = new File((String) f.get(null));
        try {
            new File(ExportFileDialog.EXTERNAL_DIR, "Podcasts").mkdirs();
            // The folder picker needs storage access.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
            DialogFragment d = demo();
            String name = text(d, R.id.file_name);
            click(d, R.id.change_folder);
            DialogFragment picker = (DialogFragment) mActivity.getFragmentManager().findFragmentByTag("Select Folder");
            ListView list = (ListView) view(picker, R.id.list);
            for (int i = 0; i < list.getCount(); i++) {
                // Finds Podcasts by name among the listed folders and taps it.
                if (((File) list.getItemAtPosition(i)).getName().equals("Podcasts")) {
                    list.performItemClick(null, i, i);
                }
            }
            click(picker, R.id.select);
            // The chosen folder shows relative to the root.
            assertEquals("/Podcasts/", text(d, R.id.directory));
            // a picker turned before Select still hands its folder over
            click(d, R.id.change_folder);
            mController.recreate();
            mActivity = mController.get();
            click(shown("Select Folder"), R.id.select);
            // Select on the recreated picker hands back its starting folder, the root, so the
            // directory reads "/" again.
            assertEquals("/", text(d, R.id.directory));
            click(d, R.id.done_action);
            // The default name survives both folder changes.
            assertEquals("File Info: " + new File(ExportFileDialog.EXTERNAL_DIR, name + ".mp3"),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            ExportFileDialog.EXTERNAL_DIR = external;
        }
    }

    private DialogFragment demo() {
        // DemoActivity's button opens the dialog under the "Export Dialog" tag.
        mActivity.findViewById(R.id.save_file).performClick();
        return shown("Export Dialog");
    }

    private DialogFragment show(File dir, final OutFile[] out) {
        // Folder, base name "song" and extension "mp3" are passed in; the callback writes into
        // out[0] so a test can see whether it ran.
        ExportFileDialog.show(mActivity.getFragmentManager(), dir.getPath(), "song", "mp3", 0,
                new ExportFileDialog.ExportCallBack() {
                    @Override
                    public void onFileInfoSet(OutFile outFile) {
                        out[0] = outFile;
                    }
                });
        return shown("Export Dialog");
    }

    private DialogFragment shown(String tag) {
        // Commits pending fragment work and runs posted tasks so a dialog just shown or dismissed
        // is in its final state before the lookup.
        mActivity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return (DialogFragment) mActivity.getFragmentManager().findFragmentByTag(tag);
    }

    private void click(DialogFragment d, int id) {
        view(d, id).performClick();
        // Called with an empty tag only to flush; the lookup result is ignored.
        shown("");
    }

    private static void type(DialogFragment d, int id, String text) {
        ((TextView) view(d, id)).setText(text);
    }

    private static View view(DialogFragment d, int id) {
        // Reads from the fragment's content view, so the dialog must be showing.
        return d.getView().findViewById(id);
    }

    private static String text(DialogFragment d, int id) {
        return ((TextView) view(d, id)).getText().toString();
    }
}
