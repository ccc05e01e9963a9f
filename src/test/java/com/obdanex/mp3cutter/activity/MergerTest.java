/*
 * Robolectric tests of the merge screen. Each test starts Merger with a first file, adds more by
 * feeding RingtoneSelect picks back as results, then taps merge; TestSupport.save yields the
 * conversion intent, whose ffmpeg command the tests read for its -i inputs, and
 * TestSupport.convert runs it. A drag helper builds raw touch sequences for the list's
 * swipe-to-remove and long-press reordering, advancing the main looper's clock between events.
 */
package com.obdanex.mp3cutter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.obdanex.fmpegmediaconverter.ffmpeg.Command;
import com.obdanex.mp3cutter.R;
import com.obdanex.mp3cutter.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MergerTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void mergesTheListedFilesIntoOneM4a() throws Exception {
        // makeAudio's second argument is the length in seconds, as the 3000 ms total below shows
        // for 1 + 2.
        File a = TestSupport.makeAudio(new File(mApp.getCacheDir(), "a.mp3"), 1);
        File b = TestSupport.makeAudio(new File(mApp.getCacheDir(), "b.mp3"), 2);
        Merger merger = start(a);
        add(merger, b);
        merger.findViewById(R.id.btn_merge).performClick();
        Intent intent = TestSupport.save(merger);
        // Inputs follow list order: the first file, then the added one.
        assertEquals(List.of(a.getPath(), b.getPath()), inputs(intent));
        File out = new File(TestSupport.convert(intent));
        assertTrue(out.getName().endsWith(".m4a"));
        // 1 s + 2 s = 3000 ms, within 150 ms.
        assertEquals(3000, TestSupport.info(out.getPath()).durationInMilli, 150);
    }

    @Test
    public void swipeRemovesAndSwapReordersWhatIsJoinedAndOneFileIsRefused() throws Exception {
        File a = TestSupport.makeAudio(new File(mApp.getCacheDir(), "a.mp3"), 1);
        File b = TestSupport.makeAudio(new File(mApp.getCacheDir(), "b.wav"), 1);
        File c = TestSupport.makeAudio(new File(mApp.getCacheDir(), "c.ogg"), 1);
        Merger merger = start(a);
        // One file is not enough: merge shows a toast and opens neither the export dialog nor a
        // picker.
        merger.findViewById(R.id.btn_merge).performClick();
        assertEquals(merger.getString(R.string.choose_files_to_merge), ShadowToast.getTextOfLatestToast());
        assertTrue(merger.getFragmentManager().getFragments().isEmpty());
        assertNull(shadowOf(merger).getNextStartedActivityForResult());
        add(merger, b);
        add(merger, c);
        DynamicListView list = (DynamicListView) merger.findViewById(R.id.d_list);
        drag(list, 1, 0, 0); // swipe the first item away
        // a is gone, leaving b and c.
        assertEquals(2, count(list));
        drag(list, 0, 1.5f, 1000); // long press the (new) first item, drag it below the second
        merger.findViewById(R.id.btn_merge).performClick();
        // After the drag, c comes first and b second, and a is no longer joined.
        assertEquals(List.of(c.getPath(), b.getPath()), inputs(TestSupport.save(merger)));
    }

    private Merger start(File first) throws Exception {
        // The first file's plain path is parsed as the intent's data URI.
        Merger merger = Robolectric.buildActivity(Merger.class,
                new Intent(mApp, Merger.class).setData(Uri.parse(first.getPath()))).setup().get();
        DynamicListView list = (DynamicListView) merger.findViewById(R.id.d_list);
        // Waits for the first file's row; count leaves out the add-item footer.
        TestSupport.waitFor(() -> count(list) == 1);
        return merger;
    }

    private static void add(Merger merger, File file) throws Exception {
        DynamicListView list = (DynamicListView) merger.findViewById(R.id.d_list);
        int before = count(list);
        // The add button lives in the list's footer.
        list.findViewById(R.id.add_item).performClick();
        Intent pick = shadowOf(merger).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneSelect.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra(RingtoneSelect.GET_CONTENT_ACTION, false));
        // Returns the file's path as the picker's result data, as RingtoneSelect does in picker
        // mode.
        shadowOf(merger).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(file.getPath())));
        // The count taken before the pick lets the wait see exactly one row added.
        TestSupport.waitFor(() -> count(list) == before + 1);
    }

    /** Touches the first item, holds it, moves it by (dx, dy) of its size in steps, lets go. */
    private static void drag(ListView list, float dx, float dy, long holdMs) {
        View item = list.getChildAt(0);
        // The touch starts a quarter of the way across the item and halfway down; dx and dy are in
        // item widths and heights.
        float x = item.getWidth() / 4f, y = item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the clock by holdMs while the finger is down is what turns the touch into a
        // long press; with zero it becomes a swipe.
        ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
        for (int i = 1; i <= 5; i++) {
            // Five events 20 ms apart: four moves, then an UP at the full offset. For example dy
            // 1.5 on an item h tall ends at y = h/2 + 1.5h = 2h.
            int action = i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + i * 20, action,
                    x + dx * i / 5 * item.getWidth(), y + dy * i / 5 * item.getHeight(), 0));
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // A second of idle time lets the remove or reorder animation finish before the list is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static int count(ListView list) {
        // Leaves out the footer row that holds the add button.
        return list.getCount() - list.getFooterViewsCount();
    }

    private static List<String> inputs(Intent intent) {
        List<String> args = ((Command) intent.getParcelableExtra("ARG_COMMAND")).getCommandList();
        List<String> in = new ArrayList<>();
        // Stops one short of the end, so a trailing "-i" is never read past the list.
        for (int i = 0; i < args.size() - 1; i++) {
            if (args.get(i).equals("-i")) {
                in.add(args.get(i + 1));
            }
        }
        return in;
    }
}
