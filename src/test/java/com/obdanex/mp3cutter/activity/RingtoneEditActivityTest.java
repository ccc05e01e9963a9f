/*
 * Robolectric tests of the editor activity: it opens real audio files made by TestSupport, waits
 * for the file to load, sets start and end times, saves, then runs the conversion TestSupport.save
 * captures and checks the output's codec and length. Also covered are results that arrive after
 * the activity is recreated, range checks, WAV files routed through AudioConverter first, and
 * recording. Results are delivered by hand with receiveResult, so each test controls when the
 * editor hears back.
 */
package com.obdanex.mp3cutter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdanex.fmpegmediaconverter.ffmpeg.ClipItem;
import com.obdanex.mp3cutter.R;
import com.obdanex.mp3cutter.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RingtoneEditActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Opens the editor as the file list does, asked for a result as by a picker. */
    private RingtoneEditActivity open(String data) {
        return editor(data).get();
    }

    private ActivityController<RingtoneEditActivity> editor(String data) {
        // The intent copies what the file list sends: ACTION_EDIT, the path as data, and
        // was_get_content_intent set, so the tests can check the result the editor hands back.
        Intent intent = new Intent(mApp, RingtoneEditActivity.class).setAction(Intent.ACTION_EDIT)
                .setData(Uri.parse(data)).putExtra("was_get_content_intent", true);
        // setup() runs create through resume; returning the controller lets a test recreate the
        // activity.
        return Robolectric.buildActivity(RingtoneEditActivity.class, intent).setup();
    }

    /** Waits until the opened file was read and the fields filled. */
    private static RingtoneEditActivity fieldsShown(RingtoneEditActivity editor) throws Exception {
        // edit_controls turning visible marks that the file has loaded and the fields hold its
        // values.
        TestSupport.waitFor(() -> editor.findViewById(R.id.edit_controls).getVisibility() == View.VISIBLE);
        return editor;
    }

    private static void setRange(Activity editor, String start, String end) {
        ((TextView) editor.findViewById(R.id.start_time)).setText(start);
        ((TextView) editor.findViewById(R.id.end_time)).setText(end);
    }

    private static double endField(Activity editor) {
        // Reads the end field in seconds, e.g. about 2.0 for a 2 s file.
        return Double.parseDouble(((TextView) editor.findViewById(R.id.end_time)).getText().toString());
    }

    @Test
    public void cutsTheChosenRangeIntoAnMp3() throws Exception {
        File input = TestSupport.makeAudio(new File(mApp.getCacheDir(), "song.mp3"), 3);
        RingtoneEditActivity editor = fieldsShown(open(input.getPath()));
        // 0.5 to 2 s of a 3 s file, so the output should last 1500 ms.
        setRange(editor, "0.5", "2");
        editor.findViewById(R.id.save).performClick();
        Intent cut = TestSupport.save(editor);
        String out = TestSupport.convert(cut);
        // Reports the conversion as done; the result needs no data.
        shadowOf(editor).receiveResult(cut, Activity.RESULT_OK, null);

        assertTrue(editor.isFinishing());
        // The editor returns its output as a file URI.
        assertEquals(Uri.fromFile(new File(out)), shadowOf(editor).getResultIntent().getData());
        ClipItem clip = TestSupport.info(out);
        assertEquals("mp3", clip.audioCodec);
        // 2 - 0.5 = 1.5 s, within 80 ms.
        assertEquals(1500, clip.durationInMilli, 80);
    }

    @Test
    public void aCutEndingAfterATurnStillHandsItsFileOver() throws Exception {
        File input = TestSupport.makeAudio(new File(mApp.getCacheDir(), "song.mp3"), 1);
        ActivityController<RingtoneEditActivity> controller = editor(input.getPath());
        // Saves the whole 1 s file without touching the range.
        fieldsShown(controller.get()).findViewById(R.id.save).performClick();
        Intent cut = TestSupport.save(controller.get());
        // Recreating before the result arrives means the output path must survive into the new
        // instance.
        RingtoneEditActivity editor = controller.recreate().get();
        shadowOf(editor).receiveResult(cut, Activity.RESULT_OK, null);
        // ARG_OUT_PATH on the conversion intent is the path the new instance must hand back.
        assertEquals(cut.getStringExtra("ARG_OUT_PATH"), shadowOf(editor).getResultIntent().getData().getPath());
    }

    @Test
    public void badRangesOnlyToast() throws Exception {
        File input = TestSupport.makeAudio(new File(mApp.getCacheDir(), "song.mp3"), 2);
        RingtoneEditActivity editor = fieldsShown(open(input.getPath()));
        // Against a 2 s file: an empty range (1 to 1), a negative start, an end past the length
        // (3) and a missing start.
        String[][] ranges = {{"1", "1"}, {"-0.5", "1"}, {"0", "3"}, {"", "1"}};
        for (String[] range : ranges) {
            setRange(editor, range[0], range[1]);
            editor.findViewById(R.id.save).performClick();
        }
        // Flushes fragment transactions so that an export dialog, had one been added, would be
        // found below.
        editor.getFragmentManager().executePendingTransactions();
        // One toast per attempt, the last one with the invalid-range text.
        assertEquals(ranges.length, ShadowToast.shownToastCount());
        assertEquals(editor.getString(R.string.editor_invalid_range), ShadowToast.getTextOfLatestToast());
        assertNull(editor.getFragmentManager().findFragmentByTag("Export Dialog"));
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void wavPassesThroughAudioConverterFirst() throws Exception {
        File wav = TestSupport.makeAudio(new File(mApp.getCacheDir(), "song.wav"), 2);
        // No fieldsShown here: a WAV is not loaded directly but first sent to AudioConverter for a
        // result.
        RingtoneEditActivity editor = open(wav.getPath());
        IntentForResult convert = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(wav.getPath(), convert.intent.getStringExtra("path"));
        // Runs the converter on the very intent the editor sent, until it finishes on its own.
        final AudioConverter converter = Robolectric.buildActivity(AudioConverter.class, convert.intent).setup().get();
        TestSupport.waitFor(converter::isFinishing);
        Intent result = shadowOf(converter).getResultIntent();
        // Passes the converter's result code and data back as the system would.
        shadowOf(editor).receiveResult(convert.intent, shadowOf(converter).getResultCode(), result);
        fieldsShown(editor);
        // The "temp" extra names the converted AAC file the editor then loads.
        assertEquals("aac", TestSupport.info(result.getStringExtra("temp")).audioCodec);
        // The converted file keeps the 2 s length.
        assertEquals(2.0, endField(editor), 0.05);
    }

    @Test
    public void recordsThenOpensTheRecording() throws Exception {
        // Granted up front so recording starts without a permission request.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The data "record" opens the editor for recording instead of a file.
        RingtoneEditActivity editor = open("record");
        Button record = (Button) editor.findViewById(R.id.record);
        record.performClick();
        // mRecorder is private, so reflection reads it to reach its shadow.
        Field field = RingtoneEditActivity.class.getDeclaredField("mRecorder");
        field.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field.get(editor));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(editor.getString(R.string.editor_stop_recording), record.getText().toString());

        // Robolectric's recorder writes nothing: put there what a real one would have written
        TestSupport.makeAudio(new File(recorder.getOutputPath()), 1);
        // The second tap stops and releases the recorder, then the editor loads the file it wrote.
        record.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        fieldsShown(editor);
        // Once the recording is loaded, the record button is hidden.
        assertEquals(View.GONE, record.getVisibility());
        // Matches the 1 s file written above.
        assertEquals(1.0, endField(editor), 0.05);
    }
}
