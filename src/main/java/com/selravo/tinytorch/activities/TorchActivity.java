/*
 * Turns the device into a flashlight by switching the camera to torch mode, and lights the screen
 * white instead when no camera, flash list or torch mode is available. onStart opens the camera
 * and starts the preview, after a one-time consent dialog on first run. onStop stops the preview
 * and releases the camera. The intent extra flash_action selects the mode: 0 is the interactive
 * screen, 1 lights the torch and then goes to the home screen, and 2 turns it off and finishes
 * every recorded instance. isFlashOn and flashAction survive recreation through the saved-state
 * bundle, and ads come from AdActivity.
 */
package com.selravo.tinytorch.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.selravo.tinytorch.R;
import com.selravo.tinytorch.utils.AppRater;
import com.selravo.tinytorch.utils.InfosWrapper;
import com.selravo.tinytorch.utils.UtilInfos;

import java.util.ArrayList;
import java.util.List;

public class TorchActivity extends AdActivity implements SurfaceHolder.Callback {

    /**
     * An ARGB value with alpha 0xcc, giving a translucent grey background that marks a real torch;
     * plain white marks the screen fallback.
     */
    private static final int COLOR_LIGHT = 0xccbfbfbf;
    private static final int COLOR_WHITE = Color.WHITE;

    /**
     * This key is stored in the "localPreferences" file and defaults to true when absent.
     */
    public static final String IS_FIRST_RUN = "isFirstRun";

    /**
     * Every constructed instance is recorded here so finishAll can close them all. An entry leaves
     * the list when its activity is destroyed, or when finishAll clears the list.
     */
    private static List<TorchActivity> instances = new ArrayList<>();

    private View mainView;
    private ImageButton btnSwitch;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private Camera mCamera;
    private boolean isFlashOn;
    private boolean previewOn;
    private MediaPlayer mp;

    /**
     * 0 means interactive use, 1 means switch on and go home, and 2 means switch off and close. It
     * is read from the intent in onCreate and from saved state on restore.
     */
    private int flashAction;

    private AdView adView;

    /**
     * Registration happens at construction, before onCreate, so finishAll can reach an activity
     * even while it is still starting.
     */
    public TorchActivity() {
        instances.add(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        final SharedPreferences settings = getSharedPreferences("localPreferences", MODE_PRIVATE);
        boolean isFirstRun = settings.getBoolean(IS_FIRST_RUN, true);
        // On first run the camera is not opened until the user accepts the dialog. The OK handler
        // commits the flag, opens the camera, and then calls surfaceCreated itself, because the
        // surface may have come up while mCamera was still null.
        if (isFirstRun) {
            new MaterialDialog.Builder(this)
                    .content(R.string.msg_cookies)
                    .positiveText(android.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            settings.edit().putBoolean(IS_FIRST_RUN, false).commit();

                            getCamera();
                            surfaceCreated(surfaceHolder);
                            startPreview();
                        }
                    })
                    .show();
        } else {
            // This branch relies on the surface callback to attach the preview display. onRestart
            // re-inflates the layout, so a fresh surface arrives after each stop.
            getCamera();
            startPreview();
        }

        // The rating prompt only appears in interactive mode and when InfosWrapper.isGoogle is
        // true.
        if (flashAction == 0 && InfosWrapper.isGoogle()) {
            AppRater.onStart(this);
            AppRater.showRateDialogIfNeeded(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupViews();

        flashAction = getIntent().getIntExtra("flash_action", 0);
        configureInterstitialAd();
        RelativeLayout layout = findViewById(R.id.adView);
        // A banner is created only when the layout has a visible adView container, and only then
        // does adView become non-null for the pause, resume and destroy calls.
        if (layout != null && layout.getVisibility() != View.GONE) {
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdSize(AdSize.SMART_BANNER);
            layout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    private void setupViews() {
        setContentView(R.layout.activity_torch);

        mainView = findViewById(R.id.mainView);
        surfaceView = findViewById(R.id.surfaceview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Button
        btnSwitch = findViewById(R.id.btnSwitch);
        toggleButtonImage();
        btnSwitch.setOnClickListener(clickListener);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Re-running setupViews replaces the content view and rebinds mainView, btnSwitch and a
        // new surface callback. The button image is refreshed from isFlashOn, which onPause left
        // true when the torch was lit.
        setupViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (flashAction != 0) {
            // take action
            if (flashAction == 1) {
                turnOnFlash();

                // go to home after a short delay
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The 200 ms delay runs on a background thread, so the torch request
                            // from turnOnFlash is issued before the home screen is launched.
                            Thread.sleep(200);
                        } catch (Exception e) {
                            // exception...
                        }

                        Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        startActivity(homeIntent);
                    }
                }).start();
            } else if (flashAction == 2) {
                turnOffFlash();
                // finishAll also resets flashAction to 0 on every instance, including this one, so
                // their onStop and onDestroy release the camera.
                finishAll();
            }
        }

        // onPause passes becauseVisible false, which leaves isFlashOn true, so an interactive
        // torch that was on before the pause is lit again here.
        if (flashAction == 0 && isFlashOn) {
            turnOnFlash();
        }

        if (adView != null) {
            adView.resume();
        }

        manageInterstitialAd();
        sendScreenView(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only interactive mode switches off on pause; with flash_action 1 the torch stays lit
        // after the home screen takes over.
        if (flashAction == 0) {
            turnOffFlash(false);
        }

        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The camera is kept open whenever flashAction is non-zero, which is what lets the torch
        // stay on while the app is in the background.
        if (mCamera != null && flashAction == 0) {
            stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instances.remove(this);
        if (mCamera != null && flashAction == 0) {
            stopPreview();
            mCamera.release();
        }
        if(adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.torch, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // hide remove ads if already pro
        menu.findItem(R.id.remove_ads).setVisible(!InfosWrapper.isGooglePro());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to the superclass call. remove_ads opens the market page of
        // the pro package.
        switch (item.getItemId()) {
            case R.id.rate:
                UtilInfos.launchMarketLink(this, getString(R.string.app_package));
                break;
            case R.id.other_apps:
                UtilInfos.searchMarketLink(this);
                break;
            case R.id.privacy:
                UtilInfos.launchUrl(this, "https://www.torchdev.example/tinytorch/privacypolicy.html");
                break;
            case R.id.contact:
                UtilInfos.contact(this);
                break;
            case R.id.about:
                UtilInfos.showAbout(this);
                break;
            case R.id.remove_ads:
                UtilInfos.launchMarketLink(this, getString(R.string.app_package_pro));
        }

        return super.onOptionsItemSelected(item);
    }

    // Other methods
    private void getCamera() {
        if (mCamera == null) {
            try {
                // If the camera is unavailable or in use, Camera.open throws a RuntimeException
                // and mCamera stays null, so turnOnFlash later takes the white-screen path.
                mCamera = Camera.open();
            } catch (RuntimeException e) {
                // nothing...
            }
        }
    }

    private void toggleButtonImage(){
        if (isFlashOn) {
            btnSwitch.setImageResource(R.drawable.btn_switch_on);
        } else {
            btnSwitch.setImageResource(R.drawable.btn_switch_off);
        }
    }

    /**
     * A white screen is the fallback when there is no camera, no parameters, no flash mode list,
     * or no torch mode. isFlashOn becomes true in those fallback cases too, so the next press turns
     * the white screen off.
     */
    private void turnOnFlash() {
        if (mCamera == null) {
            Toast.makeText(this, R.string.camera_not_found, Toast.LENGTH_LONG).show();
            mainView.setBackgroundColor(COLOR_WHITE);
            isFlashOn = true;
            toggleButtonImage();
        } else {
            // The sound is played before isFlashOn is set, so playSound still sees false and picks
            // the switch-on clip.
            playSound();
            isFlashOn = true;
            toggleButtonImage();

            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters == null) {
                mainView.setBackgroundColor(COLOR_WHITE);
            } else {
                List<String> flashModes = parameters.getSupportedFlashModes();
                // Check if camera flash exists
                if (flashModes == null) {
                    // Use the screen as a flashlight (next best thing)
                    mainView.setBackgroundColor(COLOR_WHITE);
                } else {
                    String flashMode = parameters.getFlashMode();
                    // If torch mode is already active, nothing changes: the background keeps its
                    // current colour and no keep-screen-on flag is added.
                    if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                        // Turn on the flash
                        if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            mCamera.setParameters(parameters);
                            mainView.setBackgroundColor(COLOR_LIGHT);
                            startWakeLock();
                        } else {
                            Toast.makeText(this, R.string.flash_not_supported, Toast.LENGTH_LONG).show();
                            mainView.setBackgroundColor(COLOR_WHITE);
                        }
                    }
                }
            }
        }
    }

    private void turnOffFlash() {
        turnOffFlash(true);
    }

    /**
     * When becauseVisible is false (from onPause), the light and sound go off but isFlashOn stays
     * true, so onResume and the re-inflated button still treat the torch as on.
     */
    private void turnOffFlash(boolean becauseVisible) {
        if (isFlashOn) {
            mainView.setBackgroundColor(Color.TRANSPARENT);
            // The sound runs while isFlashOn is still true, so the switch-off clip is chosen.
            playSound();
            if(becauseVisible) {
                isFlashOn = false;
            }
            toggleButtonImage();

            if (mCamera != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                if (parameters != null) {
                    List<String> flashModes = parameters.getSupportedFlashModes();
                    String flashMode = parameters.getFlashMode();
                    // Check if camera flash exists
                    if (flashModes != null) {
                        // Turn off the flash
                        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                            // The flag keeping the screen on is cleared only when the hardware
                            // actually switches to FLASH_MODE_OFF.
                            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                mCamera.setParameters(parameters);
                                stopWakeLock();
                            }
                        }
                    }
                }
            }
        }
    }

    private void playSound(){
        // Sounds play only in interactive mode. Each press creates a new MediaPlayer that releases
        // itself on completion.
        if (flashAction == 0) {
            if (isFlashOn) {
                mp = MediaPlayer.create(this, R.raw.light_switch_off);
            } else {
                mp = MediaPlayer.create(this, R.raw.light_switch_on);
            }

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mp.start();
        }
    }

    private void startWakeLock(){
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void stopWakeLock(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void startPreview(){
        // The previewOn flag makes start and stop idempotent, so onStart, the dialog handler,
        // onStop and onDestroy can call them in any order.
        if (!previewOn && mCamera != null) {
            mCamera.startPreview();
            previewOn = true;
        }
    }

    private void stopPreview(){
        if (previewOn && mCamera != null) {
            mCamera.stopPreview();
            previewOn = false;
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (isFlashOn) {
                turnOffFlash();
            } else {
                turnOnFlash();
            }
        }
    };

    // Surface Impl
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, tell the camera where to draw.
        try {
            // mCamera can still be null here, for example while the first-run dialog is open. The
            // resulting exception is swallowed; the dialog's OK sets the display once the camera
            // is open.
            mCamera.setPreviewDisplay(holder);
        } catch (Exception e) {
            // nothing to do...
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * finish() only schedules destruction, so the instances.remove call in each onDestroy runs
     * later against the list that this method has already cleared.
     */
    public static void finishAll() {
        for (TorchActivity torchActivity : instances) {
            torchActivity.flashAction = 0;
            torchActivity.finish();
        }
        instances.clear();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key "flash_action" is the same name the intent extra uses, so a restored activity
        // keeps the mode it was launched with.
        outState.putBoolean("flash_state", isFlashOn);
        outState.putInt("flash_action", flashAction);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restoring happens after onStart and before onResume, so the restored isFlashOn decides
        // whether onResume relights the torch.
        isFlashOn = savedInstanceState.getBoolean("flash_state", false);
        flashAction = savedInstanceState.getInt("flash_action", 0);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public String getScreenName() {
        // This name is reported to the analytics tracker by sendScreenView in onResume.
        return "Torch2";
    }
}
