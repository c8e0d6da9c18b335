/*
 * Drives the Main activity under Robolectric and checks what its button column, its video view and
 * its fields uri and pos do. JUnit builds a new MainTest for each test, so each test starts with a
 * freshly set-up activity. Helpers find buttons by their order among the children of box, rebuild
 * the screen under a chosen locale, reach the video view's shadow, and answer the last pending
 * activity-for-result. The tests cover picking a video, picks that yield nothing, mirroring, a
 * fullscreen dialog that hands its position back, one-second seeks, saving the position on pause,
 * and the permission toast.
 */
package cat.urysoft.legacy.ambilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * setup() takes the activity through create, start and resume, so box and video already exist
     * when a test begins.
     */
    ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
    Main m = c.get();


    /**
     * The n-th button of the column: 0 open, 1 mirror, 2 fullscreen, 3 − 1 s, 4 + 1 s.
     */
    Button button(Main a, int n) {
        // Only Button children are counted, so the header TextView at index 0 is skipped; with n =
        // 1 the first button decrements n to 0 and the second one is returned.
        for (int i = 0; i < a.box.getChildCount(); i++) {
            if (a.box.getChildAt(i) instanceof Button && n-- == 0) {
                return (Button) a.box.getChildAt(i);
            }
        }

        // Reached when the column holds fewer than n + 1 buttons.
        return null;
    }


    /**
     * The n-th button's label on a screen started fresh under the current default locale.
     */
    String label(int n) {
        // A new activity is built because m was inflated before the test changed the locale, so
        // only a fresh one picks up the new strings.
        return button(Robolectric.buildActivity(Main.class).setup().get(), n).getText().toString();
    }


    ShadowVideoView sv() {
        return shadowOf(m.video);
    }


    /**
     * Takes the pending request off the queue, so each call must follow a click that started one.
     */
    void pick(int res, Intent d) {
        shadowOf(m).receiveResult(
                shadowOf(m).getNextStartedActivityForResult().intent, res, d);
    }


    @Test
    public void start() {
        TextView h = (TextView) m.box.getChildAt(0);

        assertEquals("  Ambilight", h.getText().toString());
        // Index 0 of the compound drawables is the left one.
        assertNotNull(h.getCompoundDrawables()[0]);
        assertEquals("Open local video", button(m, 0).getText().toString());

        Locale l = Locale.getDefault();

        // The finally block restores the default locale so later tests see their usual strings;
        // German has no own label here and gets the English text.
        try {
            Locale.setDefault(new Locale("es"));
            assertEquals("Abrir vídeo local", label(0));
            Locale.setDefault(new Locale("ca"));
            assertEquals("Reflecteix la imatge", label(1));
            Locale.setDefault(Locale.GERMAN);
            assertEquals("Mirror video", label(1));
        } finally {
            Locale.setDefault(l);
        }
    }


    @Test
    public void open() {
        button(m, 0).performClick();

        ShadowActivity.IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
        Intent i = r.intent;

        assertEquals(Intent.ACTION_OPEN_DOCUMENT, i.getAction());
        assertEquals("video/*", i.getType());
        assertTrue(i.hasCategory(Intent.CATEGORY_OPENABLE));
        assertFalse(i.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        assertEquals(11, r.requestCode);

        // A nonzero pos shows that a new pick resets the saved position to 0.
        m.pos = 5000;
        shadowOf(m).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://v/1")));

        assertEquals(Uri.parse("content://v/1"), m.uri);
        assertEquals(0, m.pos);
        assertEquals("content://v/1", sv().getVideoURIString());

        MediaPlayer p = new MediaPlayer();

        m.pos = 1500;
        // Calling the prepared listener directly stands for the player becoming ready; the
        // activity then seeks to pos, starts, loops and mutes.
        sv().getOnPreparedListener().onPrepared(p);

        assertEquals(1500, m.video.getCurrentPosition());
        assertEquals(ShadowVideoView.START, sv().getCurrentVideoState());
        assertTrue(p.isLooping());
        assertEquals(0f, ((ShadowMediaPlayer) shadowOf(p)).getLeftVolume(), 0);
    }


    @Test
    public void openNothing() {
        m.uri = Uri.parse("content://v/1");
        m.pos = 700;

        button(m, 0).performClick();
        // Three empty outcomes, namely cancelled, OK without data, and OK with data that has no
        // URI, must leave uri, pos and the video source untouched.
        pick(Activity.RESULT_CANCELED, new Intent().setData(Uri.parse("content://v/2")));
        button(m, 0).performClick();
        pick(Activity.RESULT_OK, null);
        button(m, 0).performClick();
        pick(Activity.RESULT_OK, new Intent());

        assertEquals(Uri.parse("content://v/1"), m.uri);
        assertEquals(700, m.pos);
        assertNull(sv().getVideoURIString());
    }


    @Test
    public void mirror() {
        button(m, 1).performClick();
        assertEquals(-1f, m.video.getScaleX(), 0);

        button(m, 1).performClick();
        assertEquals(1f, m.video.getScaleX(), 0);
    }


    @Test
    public void fullscreen() {
        // With no uri set, fullscreen opens no dialog.
        button(m, 2).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        m.uri = Uri.parse("content://v/1");
        m.video.setVideoURI(m.uri);
        sv().setDuration(9000);
        m.video.start();
        m.video.seekTo(2000);
        button(m, 1).performClick();
        button(m, 2).performClick();

        Dialog d = ShadowDialog.getLatestDialog();
        // The fullscreen VideoView is the first child of the dialog's content view.
        VideoView vv = (VideoView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);

        assertTrue(d.isShowing());
        assertEquals("content://v/1", shadowOf(vv).getVideoURIString());
        assertEquals(-1f, vv.getScaleX(), 0);
        // Opening fullscreen saves the main position of 2000 and pauses the main video, while the
        // copy keeps the mirror flip.
        assertEquals(2000, m.pos);
        assertEquals(ShadowVideoView.PAUSE, sv().getCurrentVideoState());

        vv.seekTo(3500);
        vv.performClick();
        // Idling the main looper runs work queued by the tap, after which the dialog is gone and
        // position 3500 is back in the main video, which plays again.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(d.isShowing());
        assertEquals(ShadowVideoView.STOP, shadowOf(vv).getCurrentVideoState());
        assertEquals(3500, m.pos);
        assertEquals(3500, m.video.getCurrentPosition());
        assertEquals(ShadowVideoView.START, sv().getCurrentVideoState());
    }


    @Test
    public void seek() {
        m.video.seekTo(600);
        // 600 − 1000 gives −400, which ends at 0, so a backward seek stops at the start; the next
        // +1 s goes from 0 to 1000.
        button(m, 3).performClick();
        assertEquals(0, m.video.getCurrentPosition());

        button(m, 4).performClick();
        assertEquals(1000, m.video.getCurrentPosition());
    }


    @Test
    public void pause() {
        sv().setDuration(9000);
        m.video.seekTo(4000);
        m.video.start();
        // Pausing the controller stores the current position in pos and pauses playback.
        c.pause();

        assertEquals(4000, m.pos);
        assertEquals(ShadowVideoView.PAUSE, sv().getCurrentVideoState());

        c.resume();
        m.video.seekTo(6000);
        c.pause();
        assertEquals(6000, m.pos);

        c.resume();
        // Unlike a fresh pick, preparing after a pause and resume restores 6000 but leaves the
        // video paused.
        sv().getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(6000, m.video.getCurrentPosition());
        assertEquals(ShadowVideoView.PAUSE, sv().getCurrentVideoState());
    }


    @Test
    public void permission() {
        m.onRequestPermissionsResult(44, new String[]{"p"}, new int[]{PackageManager.PERMISSION_DENIED});
        // Neither a denial nor the empty arrays of a cancelled request may show a toast; only a
        // grant for code 44 does.
        m.onRequestPermissionsResult(44, new String[0], new int[0]);
        assertNull(ShadowToast.getTextOfLatestToast());

        m.onRequestPermissionsResult(44, new String[]{"p"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission granted. Tap again.", ShadowToast.getTextOfLatestToast());
    }
}
