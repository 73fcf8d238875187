package dallerix.saycheese;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import dallerix.saycheese_free.R;

import java.util.Timer;
import java.util.TimerTask;

public class LogoActivity extends Activity
{
    private Timer timer = null;
    private ImageView logoView = null;
    AnimationDrawable logoAnimation = null;

    private void openMainMenu()
    {
        Intent mainIntent = new Intent(this, MainMenuActivity.class);
        startActivity(mainIntent);

        overridePendingTransition(R.anim.fade, R.anim.hold);
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setup the window
        setContentView(R.layout.activity_logo);

        logoView = findViewById(R.id.imageCometLogoAnim);
        logoView.setBackgroundResource(R.drawable.comet_logo_anim);

        logoAnimation = (AnimationDrawable) logoView.getBackground();

        // Start main menu activity
        timer = new Timer();

        // run() runs on the Timer thread, not the main thread. After one second it opens the main
        // menu and finishes the logo.
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                openMainMenu();
                logoAnimation.stop();
                finish();
            }
        }, 1000);
    }

    /**
     * Called when a key has been pressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;

        switch (keyCode)
        {
            // ignore the back key while the logo is shown
            case KeyEvent.KEYCODE_BACK:
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    /**
     * A rotation makes a new logo screen with its own timer, so this one's timer is cancelled.
     */
    @Override
    protected void onDestroy()
    {
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        overridePendingTransition(R.anim.fade, R.anim.hold);
    }

    /**
     * When main windows are shown, display image animation.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // AnimationDrawable cannot start in onCreate because the view is not attached yet. This
        // may run again on later focus changes.
        logoAnimation.start();
        super.onWindowFocusChanged(hasFocus);
    }
}
