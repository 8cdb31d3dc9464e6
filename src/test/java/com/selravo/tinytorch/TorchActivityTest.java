/*
 * Drives TorchActivity under Robolectric through launches, clicks, lifecycle steps and menu picks.
 * It checks the shared camera's flash mode, the screen's look, the ads, the analytics log lines
 * and the rating prompt. setUp gives every test a camera 0 that supports torch and off and starts
 * with the light off. It also clears the static interstitial, which Robolectric does not reset
 * between tests. The helpers read private state by reflection (mCamera, instances) or through
 * shadows (drawable resource ids), and acceptCookies presets the first-run flag so a test starts
 * past the consent dialog.
 */
package com.selravo.tinytorch;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdView;
import com.selravo.tinytorch.activities.TorchActivity;
import com.selravo.tinytorch.utils.AppRater;
import com.selravo.tinytorch.utils.TinyTorchApplication;
import com.selravo.tinytorch.utils.UtilAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TorchActivityTest {

    /**
     * The manifest's application, which Robolectric builds again for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** The parameters of camera 0, which every Camera.open() of the app shares. */
    private Camera.Parameters parameters;

    @Before
    public void setUp() {
        // Every sound gets a 100 ms duration, so the shadow MediaPlayer can prepare and play the
        // app's sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        parameters = Camera.open().getParameters();
        // Only torch and off are offered; screenIsTheLightWithoutTorchModeOrCamera calls this
        // again with off alone.
        shadowOf(parameters).setSupportedFlashModes(FLASH_MODE_TORCH, FLASH_MODE_OFF);
        // Each test starts with the light off, whatever the shadow's default mode is.
        parameters.setFlashMode(FLASH_MODE_OFF);
        UtilAds.INTERSTITIAL_AD = null;
    }

    /**
     * commit writes synchronously, so the flag is stored before the next launch reads it; false
     * means consent was already given.
     */
    private void acceptCookies() {
        app.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean(TorchActivity.IS_FIRST_RUN, false).commit();
    }

    /**
     * setup runs create through resume, so the returned controller's activity is already on
     * screen. Action 0 is a plain start; 1 and 2 are the light-and-go-home and off-and-finish
     * actions tested below.
     */
    private ActivityController<TorchActivity> launch(int flashAction) {
        Intent intent = new Intent(app, TorchActivity.class).putExtra("flash_action", flashAction);
        return Robolectric.buildActivity(TorchActivity.class, intent).setup();
    }

    /**
     * Reads the private mCamera by reflection; it is null until the activity has opened the
     * camera.
     */
    private static Camera camera(TorchActivity activity) {
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    /**
     * This expects mainView's background to be a ColorDrawable; any other drawable makes the cast
     * throw.
     */
    private static int background(TorchActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.mainView).getBackground()).getColor();
    }

    private static boolean keepsScreenOn(TorchActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Gives the resource id that the button's current drawable was created from.
     */
    private static int buttonImage(TorchActivity activity) {
        ImageButton button = activity.findViewById(R.id.btnSwitch);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launcherIntentStartsTorchActivityUnderTheManifestApplication() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TorchActivity.class.getName(), intent.getComponent().getClassName());
        TorchActivity activity = Robolectric.buildActivity(TorchActivity.class, intent).setup().get();
        assertTrue(activity.getApplication() instanceof TinyTorchApplication);
    }

    /**
     * Before consent, the app must hold no camera; after consent it must show no second prompt.
     */
    @Test
    public void firstRunAsksForCookiesBeforeOpeningTheCamera() {
        TorchActivity activity = launch(0).get();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_cookies), dialog.getContentView().getText().toString());
        assertNull(camera(activity));

        // Accepting clears the first-run flag and opens the camera with a running preview.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(app.getSharedPreferences("localPreferences", 0).getBoolean(TorchActivity.IS_FIRST_RUN, true));
        assertTrue(shadowOf(camera(activity)).isPreviewing());

        TorchActivity later = launch(0).get();
        // There is still only one dialog in all, so the second launch skipped the consent prompt.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(shadowOf(camera(later)).isPreviewing());
    }

    @Test
    public void buttonTurnsTheTorchOnAndOff() {
        acceptCookies();
        TorchActivity activity = launch(0).get();
        View button = activity.findViewById(R.id.btnSwitch);

        // Each click switches four things together: the flash mode, the background colour, the
        // keep-screen-on flag and the button image.
        button.performClick();
        assertEquals(FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        assertEquals(0xccbfbfbf, background(activity));
        assertTrue(keepsScreenOn(activity));
        assertEquals(R.drawable.btn_switch_on, buttonImage(activity));

        button.performClick();
        assertEquals(FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
        assertEquals(0, background(activity));
        assertFalse(keepsScreenOn(activity));
        assertEquals(R.drawable.btn_switch_off, buttonImage(activity));
    }

    @Test
    public void screenIsTheLightWithoutTorchModeOrCamera() {
        // Only off is supported now, so this camera has no torch mode.
        shadowOf(parameters).setSupportedFlashModes(FLASH_MODE_OFF);
        TorchActivity noCamera = launch(0).get(); // first run: no camera until OK
        noCamera.findViewById(R.id.btnSwitch).performClick();
        // Without a camera, the click shows a toast and sets the screen background to 0xffffffff
        // instead.
        assertEquals(app.getString(R.string.camera_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0xffffffff, background(noCamera));

        acceptCookies();
        TorchActivity noTorch = launch(0).get();
        noTorch.findViewById(R.id.btnSwitch).performClick();
        assertEquals(app.getString(R.string.flash_not_supported), ShadowToast.getTextOfLatestToast());
        assertEquals(0xffffffff, background(noTorch));
        // The camera's parameters never moved to torch.
        assertEquals(FLASH_MODE_OFF, parameters.getFlashMode());
    }

    @Test
    public void torchFollowsPauseResumeStopAndRecreation() {
        acceptCookies();
        ActivityController<TorchActivity> controller = launch(0);
        controller.get().findViewById(R.id.btnSwitch).performClick();
        Camera camera = camera(controller.get());

        // Pausing turns the light off and resuming turns it back on, so the on state lasts through
        // a pause.
        controller.pause();
        assertEquals(FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        controller.resume();
        assertEquals(FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // Stopping releases the camera.
        controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());

        TorchActivity old = controller.get();
        // Recreation gives a new activity that comes back lit, with the on image, and the old
        // activity must have left the static instances list.
        controller.start().resume().recreate();
        assertEquals(FLASH_MODE_TORCH, camera(controller.get()).getParameters().getFlashMode());
        assertEquals(R.drawable.btn_switch_on, buttonImage(controller.get()));
        assertFalse(ReflectionHelpers.<List<?>>getStaticField(TorchActivity.class, "instances").contains(old));
    }

    @Test
    public void flashActionsLightThenGoHomeOrSwitchOffAndFinishAll() throws InterruptedException {
        acceptCookies();
        // Action 1 lights the torch during setup.
        ActivityController<TorchActivity> on = launch(1);
        assertEquals(FLASH_MODE_TORCH, parameters.getFlashMode());
        Intent home = null;
        // The home intent comes after a delay, so this polls every 100 ms for up to 50 tries,
        // about five seconds. If nothing comes, home stays null and the next line throws, failing
        // the test.
        for (int i = 0; i < 50 && home == null; i++) {
            Thread.sleep(100);
            home = shadowOf(app).getNextStartedActivity();
        }
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // Action 2 finishes the new activity and also the earlier lit one.
        TorchActivity off = launch(2).get();
        assertTrue(off.isFinishing());
        assertTrue(on.get().isFinishing());
        // The flash mode is checked only after the lit activity has been torn down.
        on.pause().stop().destroy();
        assertEquals(FLASH_MODE_OFF, parameters.getFlashMode());
    }

    @Test
    public void everyResumeSendsTheTorch2ScreenView() {
        // The first-run flag is not preset here, so the screen view is counted even while the
        // consent dialog is waiting.
        ActivityController<TorchActivity> controller = launch(0);
        controller.pause().resume();
        // This counts Tracker log lines that contain screen=Torch2: the first resume and the
        // second one give 2.
        long views = ShadowLog.getLogsForTag("Tracker").stream().filter(log -> log.msg.contains("screen=Torch2")).count();
        assertEquals(2, views);
    }

    @Test
    public void bannerLoadsAndFollowsTheActivity() {
        // The activity is built without an intent and taken only through create, so the banner is
        // checked before start.
        ActivityController<TorchActivity> controller = Robolectric.buildActivity(TorchActivity.class).create();
        // The banner is the first child of the adView container.
        AdView banner = (AdView) ((RelativeLayout) controller.get().findViewById(R.id.adView)).getChildAt(0);
        assertEquals("loaded", banner.getState());
        controller.start().resume();
        assertEquals("resumed", banner.getState());
        controller.pause();
        assertEquals("paused", banner.getState());
        controller.stop().destroy();
        assertEquals("destroyed", banner.getState());
    }

    @Test
    public void interstitialShowsWhenDueAndOnline() {
        acceptCookies();
        UtilAds.init(app, false);
        // This leaves the counter one short of DISPLAY_THRESHOLD (4 of 5), so a single launch is
        // enough for the ad to show.
        for (int i = 1; i < UtilAds.DISPLAY_THRESHOLD; i++) {
            UtilAds.incCounter(app);
        }
        launch(0);
        assertEquals(1, UtilAds.INTERSTITIAL_AD.getShownCount());
        // Showing the ad sets the counter back to 0, and a new ad is loaded for the next time.
        assertEquals(0, UtilAds.getCounter(app));
        assertTrue(UtilAds.INTERSTITIAL_AD.isLoaded());

        // With no active network, isConnected is false, so five more launches add no further
        // showing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int i = 0; i < UtilAds.DISPLAY_THRESHOLD; i++) {
            launch(0);
        }
        assertEquals(1, UtilAds.INTERSTITIAL_AD.getShownCount());
    }

    @Test
    public void menuItemsOpenTheirPages() {
        acceptCookies();
        TorchActivity activity = launch(0).get();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // remove_ads is visible in the build under test.
        assertTrue(menu.findItem(R.id.remove_ads).isVisible());

        // items and pages are parallel arrays: each item must start an activity whose data is the
        // page at the same index.
        int[] items = {R.id.rate, R.id.other_apps, R.id.privacy, R.id.contact, R.id.remove_ads};
        String[] pages = {"market://details?id=com.selravo.tinytorch", "market://search?q=pub:Selravo",
                "https://www.torchdev.example/tinytorch/privacypolicy.html", "mailto:tinytorch@torchdev.example",
                "market://details?id=com.selravo.tinytorchpro"};
        for (int i = 0; i < items.length; i++) {
            activity.onOptionsItemSelected(menu.findItem(items[i]));
            // getNextStartedActivity takes intents off the queue in order, so each pick is checked
            // against its own intent.
            assertEquals(pages[i], shadowOf(app).getNextStartedActivity().getDataString());
        }
        // About opens a dialog rather than an activity.
        activity.onOptionsItemSelected(menu.findItem(R.id.about));
        MaterialDialog about = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version " + BuildConfig.VERSION_NAME, about.getContentView().getText().toString());
    }

    /**
     * Clears the dialogs and launches STARTS_UNTIL_PROMPT times, checking before each launch that
     * no dialog has appeared yet. It then returns the dialog shown by the last launch, which is
     * the fifth when the value is 5.
     */
    private MaterialDialog startUntilRatingPrompt() {
        ShadowDialog.reset();
        for (int i = 0; i < AppRater.STARTS_UNTIL_PROMPT; i++) {
            assertNull(ShadowDialog.getLatestDialog());
            launch(0);
        }
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void ratingPromptAfterEnoughStartsUntilRatedOrDeclined() {
        acceptCookies();
        // Later zeroes the count, so it takes a full five starts more before the prompt shows
        // again.
        startUntilRatingPrompt().getActionButton(DialogAction.NEUTRAL).performClick();
        // Rate now opens the store page and stops the prompt for good.
        startUntilRatingPrompt().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=com.selravo.tinytorch", shadowOf(app).getNextStartedActivity().getDataString());
        ShadowDialog.reset();
        // One more start shows no dialog.
        launch(0);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
