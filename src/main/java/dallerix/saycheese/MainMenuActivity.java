/*
 * Runs the app's main menu: it starts the camera, remote control, help and privacy-policy screens
 * from four clickable views, shows a bottom banner ad, and asks for runtime permissions. The
 * camera and remote buttons start disabled; a timer thread fires after two seconds and posts a
 * message that the UI-thread handler turns into enabling them. On first run, judged by the
 * "virgin" preference that HelpActivity writes, the help screen opens in tutorial mode and the
 * help button pulses. Permissions are asked one at a time: onResume asks for code 1, and each
 * answer in onRequestPermissionsResult leads to the next missing one, 1 then 3 then 2.
 */
package dallerix.saycheese;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import dallerix.saycheese_free.R;

import java.util.Timer;
import java.util.TimerTask;

public class MainMenuActivity extends Activity implements View.OnClickListener
{
    private AnimationDrawable introAnimation = null;
    private ImageButton cameraButton = null;
    private ImageButton remoconButton = null;
    private ImageButton helpButton = null;
    private TextView privacyPolicyText = null;
    private FrameLayout adContainer = null;
    private AdView adView = null;
    /**
     * Read from preferences in onCreate; stays true until HelpActivity's checkbox stores false.
     */
    private boolean isFirstRun = true;

    private TimerTask enableButtonsTask;
    private Timer enableButtonsTimer;

    /**
     * Created during construction on the main thread, so it handles messages there; the timer task
     * runs on the Timer's own thread and must not touch views directly. Message 1, its only case,
     * re-enables the two buttons disabled in onCreate.
     */
    private final Handler buttonHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    cameraButton.setEnabled(true);
                    remoconButton.setEnabled(true);
                    break;
            }
        }
    };

    private void openCamera()
    {
        Intent cameraIntent = new Intent(this, CameraActivity.class);
        startActivity(cameraIntent);
    }

    private void openHelp(boolean tutorialMode)
    {
        Intent helpIntent = new Intent(this, HelpActivity.class);
        // HelpActivity reads this extra without a default check in onCreate, so every caller puts
        // it; true also shows its "do not show again" checkbox.
        helpIntent.putExtra("tutorialMode", tutorialMode);
        startActivity(helpIntent);
    }

    private void openRemocon()
    {
        Intent remoconIntent = new Intent(this, RemoconActivity.class);
        startActivity(remoconIntent);
    }

    private void loadAd()
    {
        enableButtonsTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Post a message to the button handler ...
                buttonHandler.obtainMessage(1).sendToTarget();
            }
        };

        enableButtonsTimer = new Timer();
        // Fires once, 2000 ms after onCreate, whether or not the ad loads.
        enableButtonsTimer.schedule(enableButtonsTask, 2000);

        adView = new AdView(getApplicationContext());
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.SMART_BANNER);

        FrameLayout.LayoutParams adParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                             ViewGroup.LayoutParams.WRAP_CONTENT);

        // Full width and wrapped height, pinned to the bottom of the root FrameLayout over the
        // menu.
        adParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        adView.setLayoutParams(adParams);
        adContainer.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * open privacy policy
     */
    private void openPrivacyPolicy()
    {
        Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://policy.example/privacy"));
        startActivity(privacyPolicyIntent);
    }

    private void ensurePermissions()
    {
        // Runs on every resume, so a missing code-1 permission is asked for again each time the
        // menu returns to the front.
        if (!PermissionUtil.hasPermission(this, 1))
            PermissionUtil.requestPermission(1, this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.imgBtnHelp:
                openHelp(false);
                break;
            case R.id.imgBtnCamera:
                openCamera();
                break;
            case R.id.imgBtnRemocon:
                openRemocon();
                break;
            case R.id.textPrivacyPolicy:
                openPrivacyPolicy();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setup the window
        setContentView(R.layout.activity_mainmenu);

        // Retrieve adView container
        adContainer = findViewById(R.id.framelayout_root);

        // Wire up main menu buttons
        ImageView introLogoView = findViewById(R.id.imgView_intro_anim);
        introLogoView.setBackgroundResource(R.drawable.intro_logo_anim);

        introAnimation = (AnimationDrawable) introLogoView.getBackground();

        cameraButton = findViewById(R.id.imgBtnCamera);
        cameraButton.setOnClickListener(this);

        remoconButton = findViewById(R.id.imgBtnRemocon);
        remoconButton.setOnClickListener(this);

        helpButton = findViewById(R.id.imgBtnHelp);
        helpButton.setOnClickListener(this);

        privacyPolicyText = findViewById(R.id.textPrivacyPolicy);
        privacyPolicyText.setOnClickListener(this);

        // Disable buttons until the enable timer fires
        cameraButton.setEnabled(false);
        // Both stay disabled until buttonHandler receives message 1 from the timer.
        remoconButton.setEnabled(false);

        // Load Google AdMob
        loadAd();

        // check first run
        isFirstRun = new PreferencesStore(this, "preferences").getBoolean("virgin", true);

        // A missing preference counts as first run because of the default true.
        if (isFirstRun)
        {
            openHelp(true);

            // animate help button
            ScaleAnimation animation =
                    new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            // Scales 1.0 to 1.2 around the button's centre, 250 ms each way, reversing forever, so
            // the button pulses until onDestroy clears it.
            animation.setDuration(250);
            animation.setFillAfter(true);
            animation.setRepeatMode(ScaleAnimation.REVERSE);
            animation.setRepeatCount(ScaleAnimation.INFINITE);
            helpButton.startAnimation(animation);
        }
    }

    /**
     * Release the ad view and stop the button timer.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // stop help animation
        if (helpButton.getAnimation() != null)
            helpButton.clearAnimation();

        // Release the ad view
        if (adView != null)
        {
            adView.destroy();
            adView = null;
        }

        // Stop buttons enable timer
        if (enableButtonsTimer != null)
        {
            // Cancelling drops the pending task so no message reaches the handler after the views
            // are gone; if the task already ran, cancel has no further effect.
            enableButtonsTimer.cancel();
            enableButtonsTimer = null;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Request codes:
     * 1 = Camera
     * 2 = Audio
     * 3 = Storage
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each case shows a toast when the first result is denied; codes 1 and 3 then still ask
        // for the next missing permission, so a denial does not stop the chain.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED)
                {
                    String message = getResources().getText(R.string.camera_is_required).toString();
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

                // After the code-1 answer, asks for code 3 if not yet held; that answer in turn
                // leads to code 2.
                if (!PermissionUtil.hasPermission(this, 3))
                {
                    PermissionUtil.requestPermission(3, this);
                }

                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED)
                {
                    String message = getResources().getText(R.string.voice_sutter_not_available).toString();
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED)
                {
                    String message = getResources().getText(R.string.write_storage_is_required).toString();
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

                if (!PermissionUtil.hasPermission(this, 2))
                {
                    PermissionUtil.requestPermission(2, this);
                }
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ensurePermissions();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Runs on focus gain and loss alike; start on an AnimationDrawable that is already running
        // leaves it as it is.
        introAnimation.start();
        super.onWindowFocusChanged(hasFocus);
    }
}
