package dallerix.saycheese;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import dallerix.saycheese_free.R;

/**
 * The camera screen, hosting CamPreview.
 */
public class CameraActivity extends Activity
{
    private CamPreview camPreview = null;

    private final Handler handler = new Handler();

    /**
     * Called by CamPreview on a tap.
     */
    public void onTouchShot()
    {
    }

    /**
     * Called by CamPreview while one finger is down.
     */
    public void focusAt(int x, int y)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setup the window
        setContentView(R.layout.activity_camera);

        camPreview = (CamPreview) findViewById(R.id.camPreview);
        camPreview.setHandler(handler);
    }
}
