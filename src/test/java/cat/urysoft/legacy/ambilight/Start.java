/*
 * The host's part, standing in for the phone: finds the launcher activity in the manifest, starts
 * it under Robolectric, draws its window at 1080x1920 into target/screen.png and prints the texts
 * on the screen. Left out of the default test run; the README gives its command.
 */
package cat.urysoft.legacy.ambilight;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w540dp-h960dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0).get(0);

        Activity a = Robolectric.buildActivity(
                Class.forName(r.activityInfo.name).asSubclass(Activity.class)).setup().get();

        View w = a.getWindow().getDecorView();

        w.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        w.layout(0, 0, 1080, 1920);

        Bitmap b = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);

        w.draw(new Canvas(b));

        try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }

        print(w);
        System.out.println("Screenshot: target/screen.png");
    }


    void print(View v) {
        if (v instanceof TextView) {
            System.out.println(((TextView) v).getText());
        }

        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
