/*
 * Lets the user pick a local video with the system document picker and plays it muted and looping
 * in a fixed-height player. The player can be mirrored, moved back or forward by one second, or
 * opened fullscreen in a dialog. onCreate builds a scrolling vertical column, and main() then
 * fills it through the text, input and button helpers, which append to box, so box must exist
 * before any of them is called. The fields uri and pos carry the chosen video and its playback
 * position between the picker result, the inline player, the fullscreen dialog and onPause.
 */
package cat.urysoft.legacy.ambilight;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.Locale;

public class Main extends Activity {

    VideoView video;
    Uri uri;
    /**
     * Playback position in milliseconds. Each prepared listener seeks to it before starting, so it
     * must hold the wanted start point before a URI is loaded.
     */
    int pos;
    /**
     * Whether the video was playing when the screen was last left. The prepared inline player
     * starts only while it is true, and a new pick sets it again.
     */
    boolean play = true;

    SharedPreferences prefs;

    LinearLayout box;
    MediaController controls;

    /**
     * ARGB colour shared by the button backgrounds and the heading text.
     */
    int accent = 0xFF4C3C82;


    /**
     * Chooses by the default locale's language code at call time; any language other than "es" or
     * "ca" gets the English string.
     */
    String tr(String es, String ca, String en) {
        String l = Locale.getDefault().getLanguage();

        if (l.equals("es")) {
            return es;
        }

        if (l.equals("ca")) {
            return ca;
        }

        return en;
    }


    /**
     * Converts dp to pixels by multiplying by the display density and rounding, e.g. 18 at density
     * 2.75 is 49.5, which rounds to 50.
     */
    int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }


    void msg(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }


    /**
     * Catches any exception from startActivity, such as no app being able to handle the intent,
     * and shows a toast instead of crashing.
     */
    void open(Intent i) {
        try {
            startActivity(i);
        } catch (Exception e) {
            msg(tr("No disponible", "No disponible", "Unavailable"));
        }
    }


    /**
     * Wraps a plain-text ACTION_SEND in a chooser with no title and goes through open, so a failed
     * launch ends in the toast.
     */
    void share(String text) {
        open(
                Intent.createChooser(
                        new Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, text),
                        null
                )
        );
    }


    /**
     * Puts the text on the system clipboard under the label "Ambilight".
     */
    void copy(String t) {
        getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("Ambilight", t));
    }


    /**
     * Appends a styled label to box and returns it so callers can restyle it, as onCreate does for
     * the heading.
     */
    TextView text(String s) {
        TextView t = new TextView(this);

        t.setTextSize(17);
        t.setTextColor(0xFF263341);
        t.setText(s);
        t.setPadding(0, dp(9), 0, dp(9));

        box.addView(t);

        return t;
    }


    EditText input(String hint) {
        EditText e = new EditText(this);

        e.setHint(hint);
        e.setTextSize(19);
        e.setMinHeight(dp(54));

        box.addView(e);

        return e;
    }


    /**
     * Appends a full-width rounded button in the accent colour; a click runs g.
     */
    Button button(String s, Runnable g) {
        Button b = new Button(this);

        b.setAllCaps(false);
        b.setTextSize(17);
        b.setTextColor(Color.WHITE);
        b.setText(s);
        b.setOnClickListener(x -> g.run());

        GradientDrawable bg = new GradientDrawable();

        bg.setColor(accent);
        bg.setCornerRadius(dp(9));
        b.setBackground(bg);

        LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        p.topMargin = dp(9);
        b.setMinHeight(dp(52));
        b.setPadding(dp(10), dp(10), dp(10), dp(10));

        box.addView(b, p);

        return b;
    }


    /**
     * Launches the picker with request code 11; onActivityResult does not check the code, only the
     * result and the data URI.
     */
    void pick(String type, boolean multiple) {
        startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(type)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple),
                11
        );
    }


    /**
     * Returns true only if the permission is already granted. Otherwise it requests it with code
     * 44 and returns false, so the caller must be triggered again after the user answers.
     */
    boolean permission(String p) {
        if (checkSelfPermission(p)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        requestPermissions(
                new String[]{p},
                44
        );

        return false;
    }


    @Override
    public void onRequestPermissionsResult(
            int code,
            String[] perm,
            int[] res
    ) {
        super.onRequestPermissionsResult(code, perm, res);

        // Only the first result is read, matching the single permission requested in permission();
        // the request code is not checked.
        if (
                res.length > 0
                        && res[0]
                        == PackageManager.PERMISSION_GRANTED
        ) {
            msg(tr(
                    "Permiso concedido. Pulsa de nuevo.",
                    "Permís concedit. Torna a prémer.",
                    "Permission granted. Tap again."
            ));
        }
    }


    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        prefs =
                getSharedPreferences(
                        "local",
                        MODE_PRIVATE
                );

        ScrollView scroll = new ScrollView(this);

        scroll.setFillViewport(true);
        scroll.setBackgroundColor(
                0xFFF5F7FB
        );

        box = new LinearLayout(this);
        box.setOrientation(
                LinearLayout.VERTICAL
        );

        scroll.addView(box);

        // Pads the scroll view by the system window insets so content stays clear of the system
        // bars, and passes the insets on unconsumed.
        scroll.setOnApplyWindowInsetsListener(
                (v, i) -> {
                    v.setPadding(
                            i.getSystemWindowInsetLeft(),
                            i.getSystemWindowInsetTop(),
                            i.getSystemWindowInsetRight(),
                            i.getSystemWindowInsetBottom()
                    );

                    return i;
                }
        );

        box.setPadding(
                dp(18),
                dp(18),
                dp(18),
                dp(32)
        );

        setContentView(scroll);

        TextView h = text("  Ambilight");

        // setCompoundDrawables uses the drawable's own bounds, so the icon's bounds are set to 42
        // dp before it is attached to the left of the heading text.
        h.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                null,
                null
        );

        Drawable icon =
                getDrawable(R.drawable.icon);
        icon.setBounds(
                0,
                0,
                dp(42),
                dp(42)
        );

        h.setCompoundDrawables(
                icon,
                null,
                null,
                null
        );

        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setTextSize(26);
        h.setTypeface(Typeface.DEFAULT_BOLD);
        h.setTextColor(accent);

        // Views appear top to bottom in the order they are added, so main() places its controls
        // below the heading.
        main();
    }


    void main() {
        button(
                tr(
                        "Abrir vídeo local",
                        "Obre un vídeo local",
                        "Open local video"
                ),
                () -> pick(
                        "video/*",
                        false
                )
        );

        video = new VideoView(this);

        FrameLayout frame =
                new FrameLayout(this);

        frame.setBackgroundColor(
                Color.BLACK
        );

        // The player area fills the width at a fixed 255 dp height, and the frame's black
        // background shows around the video.
        LinearLayout.LayoutParams vp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(255)
                );

        frame.addView(
                video,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER
                )
        );

        box.addView(
                frame,
                vp
        );

        controls =
                new MediaController(
                        this
                );

        video.setMediaController(
                controls
        );

        // Runs each time a URI is prepared. It makes the video loop, mutes it by setting the
        // player volume to zero, and resumes from pos, which is 0 after a fresh pick. It starts
        // unless the video was paused when the screen was left.
        video.setOnPreparedListener(
                v -> {
                    v.setLooping(true);
                    v.setVolume(0f, 0f);

                    video.seekTo(pos);

                    if (play) {
                        video.start();
                    }
                }
        );

        // Negating scaleX toggles the mirror: 1 becomes -1 and back again. The fullscreen view
        // copies this value.
        button(
                tr(
                        "Reflejar imagen",
                        "Reflecteix la imatge",
                        "Mirror video"
                ),
                () ->
                        video.setScaleX(
                                -video.getScaleX()
                        )
        );

        button(
                tr(
                        "Pantalla completa · toca para volver",
                        "Pantalla completa · toca per tornar",
                        "Fullscreen · tap to return"
                ),
                () -> {
                    // getDuration is not positive while no video is prepared, so the button does
                    // nothing until one is loaded.
                    if (
                            video.getDuration()
                                    <= 0
                    ) {
                        return;
                    }

                    Dialog d =
                            new Dialog(
                                    this,
                                    android.R.style.Theme_Material_NoActionBar_Fullscreen
                            );

                    VideoView vv =
                            new VideoView(
                                    this
                            );

                    vv.setScaleX(
                            video.getScaleX()
                    );

                    vv.setKeepScreenOn(
                            true
                    );

                    // Saves the inline position before pausing so the fullscreen player's prepared
                    // listener can seek to the same point.
                    pos =
                            video.getCurrentPosition();

                    video.pause();

                    d.setContentView(vv);

                    d.getWindow()
                            .setBackgroundDrawable(
                                    new ColorDrawable(
                                            Color.BLACK
                                    )
                            );

                    // Tapping the fullscreen video closes the dialog.
                    vv.setOnClickListener(
                            x ->
                                    d.dismiss()
                    );

                    vv.setOnPreparedListener(
                            v -> {
                                v.setLooping(
                                        true
                                );

                                v.setVolume(0f, 0f);

                                vv.seekTo(pos);
                                vv.start();
                            }
                    );

                    // Moves the fullscreen position back into pos, releases the dialog's player,
                    // and resumes the inline player from that point.
                    d.setOnDismissListener(
                            x -> {
                                pos =
                                        vv.getCurrentPosition();

                                vv.stopPlayback();

                                video.seekTo(pos);
                                video.start();
                            }
                    );

                    // The URI is set only after the dialog is shown; playback then begins in vv's
                    // prepared listener.
                    d.show();
                    vv.setVideoURI(uri);
                }
        );

        button(
                "− 1 s",
                () -> {
                    // Clamps at zero, e.g. at 600 ms, 600 − 1000 = −400, so it seeks to 0.
                    video.seekTo(
                            Math.max(
                                    0,
                                    video.getCurrentPosition()
                                            - 1000
                            )
                    );
                }
        );

        // Adds 1000 ms to the current position, with no upper limit applied here.
        button(
                "+ 1 s",
                () ->
                        video.seekTo(
                                video.getCurrentPosition()
                                        + 1000
                        )
        );

        text(
                tr(
                        "Reproducción silenciosa en bucle. Ajusta el tiempo con los botones.",
                        "Reproducció en bucle sense so. Ajusta el temps amb els botons.",
                        "Silent loop. Adjust timing with the buttons."
                )
        );
    }


    @Override
    protected void onActivityResult(
            int req,
            int res,
            Intent d
    ) {
        super.onActivityResult(
                req,
                res,
                d
        );

        // Handles any request code, but skips a cancelled pick, a null intent or an intent without
        // a data URI.
        if (
                res == RESULT_OK
                        && d != null
                        && d.getData() != null
        ) {
            uri = d.getData();
            // Resets the position and play so the newly chosen video starts from its beginning
            // when prepared.
            pos = 0;
            play = true;

            video.setVideoURI(
                    uri
            );
        }
    }


    @Override
    protected void onPause() {
        // video is checked for null before use. While a video is prepared, whether it plays and
        // its position are stored in play and pos before pausing, and a later prepare seeks back
        // to it and starts only if it played.
        if (
                video != null
                        && video.getDuration() > 0
        ) {
            play =
                    video.isPlaying();
            pos =
                    video.getCurrentPosition();

            video.pause();
        }

        super.onPause();
    }
}
