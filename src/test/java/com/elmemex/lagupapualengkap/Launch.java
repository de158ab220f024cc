/*
 * Robolectric smoke test that asks the package manager for every launcher activity of this
 * package, starts each one with the intent a launcher would send, and requires at least two to
 * exist. Each started screen is drawn into a bitmap at the configured 360 × 640 dp xhdpi size with
 * native graphics and saved as a PNG. Its visible texts are printed, so a run leaves a record to
 * inspect rather than assertions about content.
 */
package com.elmemex.lagupapualengkap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The app's start: every launcher activity of the manifest is started as Android starts it, and
 * a screenshot of it is written to target/screens/NAME.png with the texts it shows printed.
 * Run it alone with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void startsEachLauncherScreen() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Fewer than two launcher entries fails the test before any screen starts.
        assertTrue(launchers.size() >= 2);
        Services.reset();
        Services.bind(AudioService.class);
        File folder = new File("target/screens");
        folder.mkdirs();
        for (ResolveInfo launcher : launchers) {
            // NEW_TASK is the flag a start from outside an activity carries.
            Intent intent = new Intent(main).setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The class named in the manifest must be an Activity subclass; asSubclass throws
            // otherwise, which fails the test.
            Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Idling the main looper lets work posted during setup finish before the screen is
            // drawn.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; a zero size would make createBitmap
            // throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            String name = type.getSimpleName();
            try (OutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StringBuilder texts = new StringBuilder();
            collectTexts(screen, texts);
            System.out.println(name + " shows:" + texts);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden or gone view is skipped together with all its children, so only visible text is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
