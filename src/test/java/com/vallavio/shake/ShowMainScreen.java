/*
 * Resolves the launcher class by name from the launch intent and builds it through the full
 * lifecycle. It then prints the title, the three button states, the listed apps if the list is
 * visible, any pending activity request and the showing dialog. Finally it draws the decor view
 * into a bitmap. Native graphics mode makes the drawing produce real pixels.
 */
package com.vallavio.shake;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app: launches the manifest's launcher activity under Robolectric, prints what the main
 * screen shows and writes its picture to target/main-screen.png. Run with
 * mvn -B test -Dtest=ShowMainScreen (the plain test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowMainScreen {
    @Test
    public void show() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // launch is used without a null check, so the manifest must declare a launcher activity.
        // asSubclass throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("launched: " + launcher.getName());
        // These view ids must exist in the launcher's layout; a missing one makes findViewById
        // return null here.
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.title)).getText());
        for (int id : new int[] {R.id.enable, R.id.disable, R.id.configure}) {
            Button button = (Button) activity.findViewById(id);
            System.out.println("button " + button.getText() + ": "
                    + (button.isEnabled() ? "enabled" : "disabled"));
        }
        ListView list = (ListView) activity.findViewById(R.id.ads_list);
        // Listed apps are printed only when the list is visible.
        if (list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("listed app: " + ((ShakeOff.AppDetail) list.getAdapter().getItem(i)).title);
            }
        }
        // peek leaves the started intent queued, unlike getNextStartedActivity, which removes it.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            System.out.println("asks for: " + next.getAction());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        }

        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out by setup().
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // This relative path resolves against the working directory, which for a Maven test run is
        // the project directory.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }
}
