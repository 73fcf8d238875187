/*
 * Runs the camera screen. CamPreview owns the camera and reports taps, focus touches, preview
 * frames, recording ends and reloaded lists, and this activity turns them into shots, saved files,
 * media-scanner broadcasts and frames for the remote. The screen's buttons and the remote's
 * commands lead into the same helpers (toggleMode, nextCamera, onTouchShot), so both behave alike.
 * Bluetooth frames open with a type byte: 1 for status and commands, 2 for images. Every callback
 * uses the views and connection set in onCreate. onResume starts the orientation sensor and the
 * link, and onPause stops them.
 */
package dallerix.saycheese;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import dallerix.saycheese_free.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The camera screen. A tap on the preview shoots (or starts and stops a video), the buttons switch
 * mode, camera, frame and colour effect, and a remote on another phone drives the same actions over
 * Bluetooth. One handler takes both CamPreview's messages (8, 11, 12, 13) and BluetoothConnection's
 * (1, 2, 6, 7).
 */
public class CameraActivity extends Activity implements CameraCommandListener, View.OnClickListener
{
    /**
     * Set once in onCreate and used without null checks by the handler, callbacks and click paths
     * below.
     */
    private CamPreview camPreview = null;
    private FrameOverlayView frameView = null;
    private ImageButton frameButton = null;
    private BluetoothConnection connection = null;

    /**
     * Filled by loadEffects from camPreview.colorEffects in list order. Each item's code is its
     * index in that list, so a dialog row maps straight back to an effect.
     */
    private final List<EffectItem> effectItems = new ArrayList<EffectItem>();

    // Orientation as FrameOverlayView takes it, the frame turned clockwise by 0, 90, 180 or 270
    // degrees: 1 top, 2 left (phone turned counter-clockwise), 3 bottom, 4 right (turned clockwise)
    private int orientation = 1;

    // Set by the remote: self-timer seconds (0 off) and save mode (1 sends each photo back)
    private int timerSeconds = 0;
    private int saveMode = 0;

    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Bluetooth state
                case 1:
                    if (msg.arg1 == BluetoothConnection.STATE_CONNECTED)
                    {
                        // A newly connected remote starts with photos kept only on this phone, and
                        // must send command 6 to have them sent back.
                        saveMode = 0;
                        // Sends the current camera index and count, then the zoom level and
                        // maximum, so the remote's copy starts in step.
                        sendCameraStatus();
                        sendZoomStatus();
                    }
                    break;
                // A frame from the remote
                case 2:
                    // The message carries the whole received frame, header bytes included.
                    onRemoteCommand((byte[]) msg.obj);
                    break;
                // Connect failed or link lost: listen again, unless stopped in onPause
                case 6:
                case 7:
                    // The state is STATE_NONE after connection.stop() in onPause, so a failure
                    // while the screen is hidden does not reopen the link.
                    if (connection.getState() != BluetoothConnection.STATE_NONE)
                        connection.start();
                    break;
                // A preview frame, at most every 500 ms
                case 8:
                    sendPreviewFrame((byte[]) msg.obj);
                    break;
                // A recording ended
                case 12:
                    // The path comes from CamPreview, so the scan announces the movie file just
                    // closed.
                    scanFile(CamPreview.getMovieFileName());
                    break;
                // The camera's lists were read again
                case 13:
                    // Rebuilds the list for the camera now open, so the effect dialog offers what
                    // that camera reports.
                    loadEffects();
                    break;
            }
        }
    };

    private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            // Without a frame bitmap, the camera's JPEG bytes are saved and sent as they came.
            Bitmap frame = frameView.getFrameBitmap();

            // The frame is drawn stretched over the whole photo
            if (frame != null)
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The photo must be mutable because the Canvas below draws the frame into the
                // decoded photo itself.
                options.inMutable = true;
                Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // A null source rect takes the whole frame, and the destination is the photo's
                // full size. A 320x240 photo therefore gets the frame scaled to 320x240, whatever
                // the frame's own size.
                new Canvas(photo).drawBitmap(frame, null, new Rect(0, 0, photo.getWidth(), photo.getHeight()), null);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Re-encoded at quality 100, and data is replaced, so both the saved file and the
                // copy sent back carry the frame. The decoded pixels are recycled once the bytes
                // exist.
                photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                photo.recycle();
                data = out.toByteArray();
            }

            savePhoto(data);

            // Save mode 1, set by remote command 6, also sends the final bytes as image kind 1.
            if (saveMode == 1)
                sendImage(1, data);

            // The platform stops the preview after takePicture, so it is restarted here for the
            // next shot and for the remote's preview frames.
            camera.startPreview();
        }
    };

    private void savePhoto(byte[] jpeg)
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA);
        // The name is the time to the second, placed in StoragePaths.photoDirectory, which
        // onTouchShot creates before each shot.
        String fileName = StoragePaths.photoDirectory + "/" + df.format(new Date()) + ".jpg";

        try
        {
            FileOutputStream fos = new FileOutputStream(fileName);
            fos.write(jpeg);
            fos.close();
            // The scan runs only after the write and close succeed. An IOException from opening or
            // writing shows a toast and skips the scan.
            scanFile(fileName);
        }
        catch (IOException e)
        {
            Toast.makeText(this, R.string.camera_save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void scanFile(String fileName)
    {
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileName)));
    }

    private void takePicture()
    {
        // Sound index 0 is the shutter. The silent setting skips it, and the shot itself still
        // happens.
        if (!camPreview.isSilent())
            SoundEffectPlayer.getInstance(this).playSound(0, 1.0f, 0);

        // Only the JPEG callback is passed. Saving, sending and restarting the preview all happen
        // there.
        camPreview.getCamera().takePicture(null, null, jpegCallback);
    }

    /**
     * Called by CamPreview on a tap: a photo in photo mode, else starts or stops a video.
     */
    public void onTouchShot()
    {
        // Runs before photos and videos alike, because both are stored in this folder. mkdirs does
        // nothing when the folder already exists.
        new File(StoragePaths.photoDirectory).mkdirs();

        // Mode 2 is video, and any other mode shoots a photo. In video mode the same tap starts
        // recording, and the next tap stops it.
        if (camPreview.getMode() != 2)
            takePicture();
        else if (camPreview.isRecording())
            camPreview.stopRecording();
        else
            camPreview.startRecording();
    }

    /**
     * Shoots after the given seconds, with a beep each second.
     */
    private void shootAfter(final int seconds)
    {
        // Counts down by rescheduling itself. With 3 seconds it beeps at 3, 2 and 1, one second
        // apart, then shoots on the call with 0. Zero or a negative count shoots at once.
        if (seconds <= 0)
        {
            onTouchShot();
            return;
        }

        SoundEffectPlayer.getInstance(this).playSound(1, 1.0f, 0);
        // Posted to the main handler, so each step and the final shot run on the UI thread.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                shootAfter(seconds - 1);
            }
        }, 1000);
    }

    /**
     * Called by CamPreview while one finger is down. The preview is turned by 90 degrees, so the
     * view's y runs along the camera's x, and the view's x against the camera's y.
     */
    public void focusAt(int x, int y)
    {
        Camera camera = camPreview.getCamera();
        Camera.Parameters parameters = camera.getParameters();

        // When a camera reports no focus areas, only the plain autofocus below runs, at the
        // camera's own area.
        if (parameters.getMaxNumFocusAreas() > 0)
        {
            // Maps the view onto the camera's -1000..1000 square. For a 480x800 view and a touch
            // at x 120, y 400: cameraX = 400*2000/800-1000 = 0 and cameraY = 1000-120*2000/480 =
            // 500.
            int cameraX = y * 2000 / camPreview.getHeight() - 1000;
            int cameraY = 1000 - x * 2000 / camPreview.getWidth();

            // A box reaching 100 each way from that point, clipped to the camera's range so a
            // touch near an edge still gives a valid area. For example, cameraX 950 gives left 850
            // and right 1000.
            Rect area = new Rect(Math.max(cameraX - 100, -1000), Math.max(cameraY - 100, -1000),
                                 Math.min(cameraX + 100, 1000), Math.min(cameraY + 100, 1000));
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            camera.setParameters(parameters);
        }

        // Starts focusing with a null callback, so the result is never waited for.
        camera.autoFocus(null);
    }

    private void loadEffects()
    {
        // Cleared first so that a reload after a camera switch drops the old camera's effects. A
        // null list leaves the dialog with no rows.
        effectItems.clear();

        if (camPreview.colorEffects != null)
        {
            for (int i = 0; i < camPreview.colorEffects.size(); i++)
                effectItems.add(new EffectItem(i, camPreview.colorEffects.get(i)));
        }
    }

    private void chooseEffect()
    {
        String[] labels = new String[effectItems.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = effectItems.get(i).label;

        new AlertDialog.Builder(this)
        .setItems(labels, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // which is the row index. The item's code indexes colorEffects, so row 2 of none,
                // mono, sepia sets sepia.
                camPreview.setColorEffect(camPreview.colorEffects.get(effectItems.get(which).code));
            }
        }).show();
    }

    private void toggleMode()
    {
        // Mode 2 becomes 1, and every other mode becomes 2.
        camPreview.setMode(camPreview.getMode() == 2 ? 1 : 2);
    }

    private void nextCamera()
    {
        // Wraps after the last camera. With two cameras, index 1 goes back to 0.
        camPreview.switchCamera((camPreview.getCameraIndex() + 1) % Camera.getNumberOfCameras());
    }

    private void nextFrame()
    {
        // Wraps after the last frame: with five frames, index 4 goes to 0. The new frame keeps the
        // current orientation.
        int index = (frameView.getFrameIndex() + 1) % frameView.getFrameCount();

        frameView.setFrame(index, orientation);
        frameButton.setImageBitmap(frameView.getFrame(index));
    }

    /**
     * A frame from the remote: [1][command][payload].
     */
    private void onRemoteCommand(byte[] frame)
    {
        // frame[0] is not checked here. Commands 5, 6 and 8 read their value from frame[2], so
        // those frames need at least three bytes.
        switch (frame[1])
        {
            case 1:
                // Uses the seconds last set by command 8, 0 by default.
                shootAfter(timerSeconds);
                break;
            case 2:
                toggleMode();
                break;
            case 3:
                nextCamera();
                // Only the remote's path reports the new camera; the screen button sends nothing.
                sendCameraStatus();
                break;
            case 4:
                camPreview.setSilent(!camPreview.isSilent());
                break;
            case 5:
                // The byte is used directly as the zoom level. The reply reports the level and
                // maximum CamPreview now holds, so the remote can correct its copy.
                camPreview.setZoom(frame[2]);
                sendZoomStatus();
                break;
            case 6:
                // Stored as sent. onPictureTaken sends photos back only when it is 1.
                saveMode = frame[2];
                break;
            case 7:
                // Flash on becomes off, and any other mode, off or auto, becomes on.
                if (Camera.Parameters.FLASH_MODE_ON.equals(camPreview.getFlashMode()))
                    camPreview.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                else
                    camPreview.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                break;
            case 8:
                // A negative byte (0xFF) is the remote resetting its own count
                if (frame[2] >= 0)
                    timerSeconds = frame[2];
                break;
            case 21:
                camPreview.resetFrameTimer();
                break;
        }
    }

    private void sendCameraStatus()
    {
        // Sends [1][11][camera index][camera count]. The first argument is the frame's length, 4
        // bytes.
        connection.write(4, new byte[] { 1, 11, (byte) camPreview.getCameraIndex(), (byte) Camera.getNumberOfCameras() });
    }

    private void sendZoomStatus()
    {
        // Sends [1][16][zoom][max zoom]. The casts keep only the low 8 bits of each value.
        connection.write(4, new byte[] { 1, 16, (byte) camPreview.getZoom(), (byte) camPreview.getMaxZoom() });
    }

    private void sendPreviewFrame(byte[] nv21)
    {
        // Preview frames are dropped while no remote is connected, which saves the conversion
        // work.
        if (connection.getState() == BluetoothConnection.STATE_CONNECTED)
        {
            // The NV21 buffer has the camera's preview size, so the size is read back from the
            // parameters. Quality 50 keeps each Bluetooth frame small.
            Camera.Size size = camPreview.getCamera().getParameters().getPreviewSize();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            new YuvImage(nv21, ImageFormat.NV21, size.width, size.height, null)
                    .compressToJpeg(new Rect(0, 0, size.width, size.height), 50, jpeg);
            sendImage(0, jpeg.toByteArray());
        }
    }

    /**
     * Sends [2][kind][JPEG]: kind 0 a preview frame, kind 1 a photo.
     */
    private void sendImage(int kind, byte[] jpeg)
    {
        // Two header bytes go before the JPEG, so a 1000-byte JPEG becomes a 1002-byte frame.
        byte[] frame = new byte[jpeg.length + 2];
        frame[0] = 2;
        frame[1] = (byte) kind;
        System.arraycopy(jpeg, 0, frame, 2, jpeg.length);
        connection.write(frame.length, frame);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnCameraMode:
                toggleMode();
                break;
            case R.id.btnCameraSwitch:
                nextCamera();
                break;
            case R.id.btnCameraFrame:
                nextFrame();
                break;
            case R.id.btnCameraEffect:
                chooseEffect();
                break;
            case R.id.btnCameraBluetooth:
                // Asks for 300 seconds of discoverability so the remote phone can find this one.
                connection.makeDiscoverable(300);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setup the window
        setContentView(R.layout.activity_camera);

        camPreview = findViewById(R.id.camPreview);
        // CamPreview posts its messages to the same handler as BluetoothConnection, so a single
        // switch sorts both.
        camPreview.setHandler(handler);

        // The frame is drawn above the preview and below the buttons
        frameView = new FrameOverlayView(this);
        ((FrameLayout) findViewById(R.id.cameraRoot)).addView(frameView, 1,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 1 places the overlay right above the preview, child 0, and below the views after
        // it in the layout.
        frameView.loadThumbFrames();

        frameButton = findViewById(R.id.btnCameraFrame);
        // The button starts out showing frame 0.
        frameButton.setImageBitmap(frameView.getFrame(0));

        int[] buttons = { R.id.btnCameraMode, R.id.btnCameraSwitch, R.id.btnCameraFrame, R.id.btnCameraEffect, R.id.btnCameraBluetooth };
        for (int id : buttons)
            findViewById(id).setOnClickListener(this);

        // This activity is passed as both context and listener. onResume starts the sensor and
        // onPause stops it.
        OrientationSensor.init(this, this);

        // Created here but only started in onResume, which runs after onCreate.
        connection = new BluetoothConnection(this, handler);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Frees the overlay's frame bitmaps once the screen is destroyed.
        frameView.recycleFrames();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // A video being recorded is ended when the screen leaves the foreground.
        camPreview.stopRecordingIfVideo();
        OrientationSensor.stop();
        connection.stop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        OrientationSensor.start();
        connection.start();
    }

    /**
     * The raw angles are not used; only the four edge callbacks below turn the frame.
     */
    @Override
    public void onOrientationChanged(float azimuth, float pitch, float roll)
    {
    }

    private void setOrientation(int orientation)
    {
        this.orientation = orientation;
        // Redraws the current frame at the new turn. After onRight, for example, the frame's
        // bottom band sits on the screen's right edge.
        frameView.setFrame(frameView.getFrameIndex(), orientation);
    }

    @Override
    public void onTop()
    {
        setOrientation(1);
    }

    @Override
    public void onRight()
    {
        setOrientation(4);
    }

    @Override
    public void onBottom()
    {
        setOrientation(3);
    }

    @Override
    public void onLeft()
    {
        setOrientation(2);
    }
}
