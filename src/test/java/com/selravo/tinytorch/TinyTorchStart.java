/*
 * Starts the app's launcher activity under Robolectric with native graphics, then prints which
 * activity and which button image came up. It renders the window, and any latest dialog centred
 * over it, into one bitmap and writes that out as a PNG. The media shadow must be primed before
 * the launch, because the activity plays its sounds while it starts.
 */
package com.selravo.tinytorch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

/**
 * Starts TinyTorch under Robolectric as a tap on its icon does, prints what the screen shows and
 * saves it as target/tinytorch.png. Not a test: run it with mvn test -Dtest=TinyTorchStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TinyTorchStart {

    /**
     * JUnit is used here only to run the steps. Nothing is asserted, so the method fails only when
     * a step throws.
     */
    @Test
    public void start() throws Exception {
        // The host's part: the device's media framework knows the app's sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));

        // The activity is found through the package manager's launch intent, as a tap on the icon
        // would find it, rather than by naming the class.
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher's class name from the manifest is loaded and narrowed to an Activity; a
        // class that is not an Activity would make asSubclass throw.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, and makes it visible, so the
        // views are laid out before drawing.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launcher.getSimpleName() + " in " + app.getClass().getSimpleName());

        ImageButton button = activity.findViewById(R.id.btnSwitch);
        // The image is named from the resource id that the shadow records for the drawable.
        System.out.println("Button: " + app.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId()));

        View screen = activity.getWindow().getDecorView();
        // The bitmap has the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // A dialog shown during start, such as the first-run prompt, has its own window, so it has
        // to be drawn separately onto the same canvas.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            TextView content = window.findViewById(com.afollestad.materialdialogs.R.id.md_content);
            System.out.println("Dialog: " + content.getText());
            // This centres the dialog: a 1080 wide screen and a 900 wide dialog give a shift of
            // 90.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The path is relative to the working directory, and its target folder must already exist
        // or the stream cannot open.
        try (FileOutputStream out = new FileOutputStream("target/tinytorch.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/tinytorch.png");
    }
}
