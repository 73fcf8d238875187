/*
 * Runs a Bluetooth remote control screen for a camera on another device. Button presses become
 * short command frames written through a BluetoothConnection, and bytes coming back arrive on the
 * handler, where they are split into status updates (camera, zoom) and image data. Image data is
 * shown as a preview and, for a finished capture, saved as a JPEG. Connecting goes through a
 * device picker started for result; a chosen device is either connected directly or paired first,
 * after which the bond-state receiver starts the connection. RemoconState, the payload scratch
 * array and sendBuffer carry settings and outgoing bytes between the handlers, all on the UI
 * thread except the countdown task, which only posts ticks back through the handler. onStart must
 * run before any command is sent, since it creates the connection that sendData reads.
 */
package dallerix.saycheese;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import dallerix.saycheese.CometCustomView.CometSwitch;
import dallerix.saycheese_free.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Listens to its own buttons and zoom seekbar; only the seekbar's stop-tracking callback acts, so
 * progress changes made in code never send a zoom command.
 */
public class RemoconActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

  /**
   * The first byte of an incoming message selects its handler in dispatchMessage.
   */
  private static final int DATATYPE_STATUS = 1;
  private static final int DATATYPE_IMAGE = 2;

  /**
   * Command ids are written as the second byte of an outgoing frame; STATUS_CAPTURE_COMPLETE is
   * sent back after a finished image arrives.
   */
  private static final int STATUS_SHUTTER = 1;
  private static final int STATUS_FLASH = 7;
  private static final int STATUS_SOUND = 4;
  private static final int STATUS_SWITCH_CAMERA = 3;
  private static final int STATUS_ADJUST_ZOOM = 5;
  private static final int STATUS_SET_TIMER = 8;
  private static final int STATUS_CAPTURE_COMPLETE = 21;

  private static final int STATUS_CAM_MODE = 2;
  private static final int STATUS_SET_SAVE_MODE = 6;

  /**
   * toggleTimer flips timerSeconds between 0 and this value.
   */
  private static final int PARAM_TIMER_DELAY_SEC = 3;

  /**
   * Status types are read from msg[1] of a status message in handleStatus; each carries two value
   * bytes in msg[2] and msg[3].
   */
  private static final int STATUS_ZOOM_INFO = 16;

  private static final int STATUS_CAMERA_INFO = 11;

  /**
   * Every frame starts with PAYLOAD_LENGTH, so its length byte is always 1 whether or not
   * parameter bytes follow the id.
   */
  private static final int MESSAGE_LENGTH = 2;
  private static final int PAYLOAD_LENGTH = MESSAGE_LENGTH - 1;

  /**
   * Handler code for countdown ticks; arg1 holds the number to show, and 0 ends the countdown.
   */
  private static final int MESSAGE_COUNT = 9;

  private BluetoothAdapter bluetoothAdapter = null;

  private ProgressDialog connectDialog = null;
  private ProgressDialog waitDialog;

  private ImageView previewView;
  private ImageView cameraModeIcon;
  private ImageView videoModeIcon;
  private ImageView countdownView;

  private ImageButton powerButton;
  private ImageButton shutterButton;
  private ImageButton switchCameraButton;
  private ImageButton zoomInButton;
  private ImageButton zoomOutButton;

  private CometSwitch camVideoSwitch;
  private SeekBar zoomSeekBar;
  private ImageButton saveButton;
  private ImageButton flashButton;
  private ImageButton soundButton;
  private ImageButton timerButton;

  private ImageButton coverButton;
  private FrameLayout coverLayout;

  private boolean coverOpen = false;
  private boolean modeTouched = false;

  private boolean powerOn = false;

  private ByteBuffer receiveBuffer;
  /**
   * Scratch for outgoing frames, allocated at 20 bytes in onCreate: 1 length byte, 1 id and the
   * 10-byte payload fit, and a longer parameter would throw BufferOverflowException.
   */
  private ByteBuffer sendBuffer;
  private BluetoothConnection connection;
  private AdView adView = null;
  /**
   * Shared parameter scratch; each sender zero-fills it first so bytes left by an earlier command
   * never go out with the next one.
   */
  private byte[] payload = new byte[10];

  /**
   * Local copy of the remote camera's settings; zoom, camera index and camera count are
   * overwritten by status messages, while the toggles change only through button presses here.
   */
  private final RemoconState state = new RemoconState();

  /**
   * Non-null while a local countdown is running and until it is cleaned up; takePicture uses this
   * to refuse a second shot.
   */
  private CountdownTask countdownTask = null;
  private FrameLayout rootLayout = null;

  private int coverOffset = 0;
  private final Point screenSize = new Point();

  /**
   * Frames are [length][id]. The whole backing array of sendBuffer goes to sendData rather than
   * only the bytes between position and limit, so every write carries the buffer's full 20 bytes.
   * Synchronized so two callers cannot interleave puts into the shared buffer.
   */
  private synchronized void sendCommand(byte id) {
    sendBuffer.clear();
    sendBuffer.put((byte) PAYLOAD_LENGTH);
    sendBuffer.put(id);
    sendBuffer.flip();
    sendData(sendBuffer.array());
  }

  /**
   * Same frame with param appended after the id; callers pass the 10-byte payload, giving 12
   * meaningful bytes inside the 20 sent.
   */
  private synchronized void sendCommand(byte id, byte[] param) {
    sendBuffer.clear();
    sendBuffer.put((byte) PAYLOAD_LENGTH);
    sendBuffer.put(id);
    sendBuffer.put(param);
    sendBuffer.flip();
    sendData(sendBuffer.array());
  }

  /**
   * Clamps to 0..zoomMax before sending. For example, zoomLevel 0 plus zoom-out gives -1, which
   * becomes 0 and is still sent. The seekbar is updated last to match the value that went out.
   */
  private void setZoom(int zoom) {
    if (zoom < 0) {
      zoom = 0;
    }
    else if (zoom > state.zoomMax) {
      zoom = state.zoomMax;
    }

    state.zoomLevel = (byte) zoom;
    Arrays.fill(payload, (byte) 0);
    payload[0] = state.zoomLevel;
    sendCommand((byte) STATUS_ADJUST_ZOOM, payload);

    zoomSeekBar.setProgress(zoom);
  }

  /**
   * Vibration is skipped when the service is unavailable.
   */
  private void vibrate(long milliSec) {
    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator != null) {
      vibrator.vibrate(milliSec);
    }
  }

  private final int sliderMax = 100;

  private Animation.AnimationListener coverAnimationListener = new Animation.AnimationListener() {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      onCoverAnimationEnd();
    }
  };

  /**
   * Runs on the thread that created the activity, so connection, receive and countdown events all
   * touch views on the UI thread. msg.what picks the event, and the inner switch uses the
   * connection state.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {

        // State change: anything short of connected turns the remote off and drops save mode
        // locally without sending, since no link exists to carry it.
        case 1:
          switch (connection.getState()) {
            // not connected
            case BluetoothConnection.STATE_NONE:
            case BluetoothConnection.STATE_LISTEN:
            case BluetoothConnection.STATE_CONNECTING:
              dismissWaitDialog();
              setPowerState(false);
              setSaveMode(false, false);
              break;
            // connected
            case BluetoothConnection.STATE_CONNECTED:
              dismissConnectDialog();
              setPowerState(true);
              break;
          }
          break;

        // Received bytes arrive in msg.obj and are routed by their first byte.
        case 2:
          RemoconActivity.this.dispatchMessage((byte[]) msg.obj);
          break;

        // Codes 6 and 7 are handled like a lost connection, and they close the connect dialog as
        // well.
        case 6:
        case 7:
          dismissConnectDialog();
          setPowerState(false);
          setSaveMode(false, false);
          break;

        case MESSAGE_COUNT:
          showCountdown(msg.arg1);
          break;

        // Posted by handleImage after a finished capture has been saved.
        case 16:
          dismissWaitDialog();
          break;

        // Returns before super.handleMessage, so code 15 is consumed with no effect.
        case 15:
          return;
      }
      super.handleMessage(msg);
    }
  };

  /**
   * Connects without pairing first, passing the picker's secure flag on to connect.
   * getRemoteDevice throws IllegalArgumentException for a malformed address.
   */
  private void connectFromIntent(Intent data) {
    String address = data.getExtras().getString(CometBluetoothDeviceListActivity.extraDeviceAddress);
    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
    boolean secure = data.getExtras().getBoolean(CometBluetoothDeviceListActivity.extraDeviceSecure);
    if (device != null) {
      connection.connect(device, secure);
    }
  }

  /**
   * Stops the local countdown and forgets it; with resetCount the timer command goes out with 0xFF
   * in the first payload byte. cancel(true) makes the task post a 0 tick, and showCountdown(0)
   * calls this again with true. So a reset here sends 0xFF twice: once now and once from the tick,
   * when countdownTask is already null.
   */
  private void cancelCountdown(boolean resetCount) {
    if ((countdownTask != null) && (!countdownTask.isCancelled())) {
      countdownTask.cancel(true);
    }
    countdownTask = null;

    if (resetCount) {
      Arrays.fill(payload, (byte) 0);
      payload[0] = (byte) 0xFF;
      sendCommand((byte) STATUS_SET_TIMER, payload);
    }
  }

  /**
   * Stores save mode as 1 or 0 and tells the remote only when sendMessage is true; disconnect
   * handling passes false because there is no link to send over.
   */
  private void setSaveMode(boolean save, boolean sendMessage) {
    state.saveMode = (byte) (save ? 1 : 0);

    refreshState();

    if (sendMessage) {
      Arrays.fill(payload, (byte) 0);
      payload[0] = state.saveMode;
      sendCommand((byte) STATUS_SET_SAVE_MODE, payload);
    }

  }

  /**
   * Expects at least one byte; unknown types are ignored.
   */
  private void dispatchMessage(byte[] msg) {
    int messageType = msg[0];
    switch (messageType) {

      case DATATYPE_STATUS:
        handleStatus(msg);
        break;

      case DATATYPE_IMAGE:
        handleImage(msg);
        break;

      default:

        break;
    }
  }

  /**
   * Writes the bitmap as a quality-100 JPEG named by the current time to the second, so two saves
   * in the same second share a name and the later one overwrites the first. The media scanner is
   * then asked to index the file. Returns true only when the stream also closes cleanly. The
   * result of compress is not checked, and a null bitmap or a path that cannot be opened gives
   * false.
   */
  private boolean saveBitmap(final Bitmap bm) {
    if (bm != null) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA);
      FileOutputStream fos;
      try {
        new File(StoragePaths.photoDirectory).mkdirs();
        String filename = StoragePaths.photoDirectory + "/" + sdf.format(new Date()) + ".jpg";
        fos = new FileOutputStream(filename);
        bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);

        Uri fileUri = Uri.parse("file://" + filename);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
        try {
          fos.close();
          return true;
        } catch (IOException e) {
        }
      } catch (FileNotFoundException e) {
      }
    }
    return false;
  }

  /**
   * Issues pin, bond, trust and confirmation calls through BluetoothDeviceHelper, in a different
   * order for an already bonded device, and any exception from those calls gives false. The
   * adapter and getRemoteDevice are used before the try, so a missing adapter or malformed address
   * throws instead of returning false. The bond itself is reported later through bondReceiver.
   */
  public static boolean pairDevice(String addr, String pass) {
    boolean result = true;
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    // An ongoing scan slows bonding and connecting, so it is stopped first.
    bluetoothAdapter.cancelDiscovery();

    if (!bluetoothAdapter.isEnabled()) {
      bluetoothAdapter.enable();
    }

    if (!BluetoothAdapter.checkBluetoothAddress(addr)) {
    }

    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(addr);

    try {
      if (device.getBondState() != BluetoothDevice.BOND_BONDED) {

        BluetoothDeviceHelper.setPin(device.getClass(), device, pass);
        BluetoothDeviceHelper.createBond(device.getClass(), device);
        BluetoothDeviceHelper.setTrust(device.getClass(), device, true);
        BluetoothDeviceHelper.setPairingConfirmation(device.getClass(), device, true);
        BluetoothDeviceHelper.cancelPairingUserInput(device.getClass(), device, true);

      }
      else {
        BluetoothDeviceHelper.createBond(device.getClass(), device);
        BluetoothDeviceHelper.setPin(device.getClass(), device, pass);
        BluetoothDeviceHelper.createBond(device.getClass(), device);
        BluetoothDeviceHelper.cancelPairingUserInput(device.getClass(), device, true);
      }
    } catch (Exception e) {
      result = false;
    }

    return result;
  }

  /**
   * Locale.KOREA equals only ko_KR, so a plain ko locale, or ko in another region, gets the
   * English placeholder.
   */
  private void updatePreviewImage() {
    if (Locale.getDefault().equals(Locale.KOREA)) {
      previewView.setImageResource(R.drawable.remocon_preview_kr);
    }
    else {
      previewView.setImageResource(R.drawable.remocon_preview_en);
    }
  }

  /**
   * Owned by this activity: recyclePreview frees it before each new decode and on release.
   */
  private Bitmap previewBitmap = null;

  /**
   * Fed by CountdownTask ticks. Counts 1 to 5 get a number image and an animation, and 0 hides the
   * view and ends the countdown. Any other count returns after possibly making the view visible,
   * leaving the old image. With the 3-second timer the ticks are 3, 2, 1 and then 0.
   */
  private void showCountdown(int count) {
    if ((count != 0) && (countdownView.getVisibility() != View.VISIBLE)) {
      countdownView.setVisibility(View.VISIBLE);
    }

    switch (count) {

      case 0:
        countdownView.setBackgroundResource(R.drawable.num_0);
        countdownView.setVisibility(View.GONE);
        cancelCountdown(true);
        return;

      case 1:
        countdownView.setBackgroundResource(R.drawable.num_1);
        break;

      case 2:
        countdownView.setBackgroundResource(R.drawable.num_2);
        break;

      case 3:
        countdownView.setBackgroundResource(R.drawable.num_3);
        break;

      case 4:
        countdownView.setBackgroundResource(R.drawable.num_4);
        break;

      case 5:
        countdownView.setBackgroundResource(R.drawable.num_5);
        break;

      default:
        return;
    }

    // AnimationSet(false) lets each child keep its own interpolator. The alpha fades out in 500 ms
    // while the scale grows from half to five times size around the centre over 1000 ms, so the
    // number is invisible for the second half of the growth.
    AnimationSet set = new AnimationSet(false);
    Animation animation = new AlphaAnimation(1.0f, 0.0f);
    animation.setDuration(500);
    set.addAnimation(animation);

    animation = new ScaleAnimation(0.5f, 5.0f, 0.5f, 5.f, Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f);
    animation.setDuration(1000);
    set.addAnimation(animation);
    countdownView.setAnimation(set);
  }

  /**
   * The pairing result is not used here; the connection starts from bondReceiver once the bond
   * state reaches BONDED.
   */
  private void pairFromIntent(Intent data) {
    String address = data.getExtras().getString(CometBluetoothDeviceListActivity.extraDeviceAddress);
    String pass = "123456";

    pairDevice(address, pass);
  }

  /**
   * Opening slides the cover down by its own height and closing slides it back. setFillAfter keeps
   * it drawn at the end position, though a view animation moves only the drawing, not the view's
   * touch area.
   */
  private void toggleCover(boolean open) {
    Animation animation = null;
    coverOpen = open;
    if (Build.VERSION.SDK_INT >= 11) {
      getWindowManager().getDefaultDisplay().getSize(screenSize);
      coverOffset = screenSize.x + (coverButton.getWidth() / 2);
    }
    else {
      coverOffset = getWindowManager().getDefaultDisplay().getWidth() / 2;
    }

    if (coverOpen) {

      animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
          Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
    }
    else {

      animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
          Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
    }

    animation.setDuration(500);
    animation.setFillAfter(true);
    animation.setAnimationListener(coverAnimationListener);
    coverLayout.startAnimation(animation);
  }

  /**
   * Reads msg[1] as the status type and the two value bytes after it, so messages need at least
   * four bytes; other types are ignored.
   */
  private void handleStatus(byte[] msg) {
    int statusType = msg[1];

    switch (statusType) {

      case STATUS_CAMERA_INFO:
        state.cameraIndex = msg[2];
        state.cameraCount = msg[3];
        onCoverAnimationEnd();
        break;

      // Setting progress does not reach setZoom, since onProgressChanged is empty, so this sync
      // never echoes a zoom command back.
      case STATUS_ZOOM_INFO:
        state.zoomLevel = msg[2];
        state.zoomMax = msg[3];
        zoomSeekBar.setMax(state.zoomMax);
        zoomSeekBar.setProgress(state.zoomLevel);

        break;

    }
  }

  /**
   * While a countdown runs, a second press cancels it and reports failure instead of shooting.
   * Otherwise the shutter command goes out at once. In capture mode 1 with a timer set, a local
   * countdown of timerSeconds * 1000 ms also starts (3 gives 3000), and it only drives the
   * on-screen numbers.
   */
  private void takePicture() {
    if (countdownTask != null) {
      cancelCountdown(true);
      Toast.makeText(this, R.string.camera_selftimer_fail, Toast.LENGTH_SHORT).show();
    }
    else {
      sendCommand((byte) STATUS_SHUTTER);
      vibrate(100);
      if ((state.captureMode == 1) && (state.timerSeconds > 0)) {
        countdownTask = new CountdownTask();
        countdownTask.execute(1000 * state.timerSeconds);
      }
    }
  }

  /**
   * Switching off also restores the locale's placeholder preview over any received image.
   */
  private void setPowerState(boolean on) {
    powerOn = on;
    if (powerOn) {
      powerButton.setBackgroundResource(R.drawable.remocon_power_on);
    }
    else {
      powerButton.setBackgroundResource(R.drawable.remocon_power_button);
      updatePreviewImage();
    }
  }

  /**
   * Frees the old preview, then decodes the bytes from index 2 on. A msg[1] of 1 marks a finished
   * capture, which is also saved, acknowledged with STATUS_CAPTURE_COMPLETE and followed by a code
   * 16 message; other values are live preview frames. If decoding fails, previewBitmap is null,
   * saving reports failure and the view is cleared.
   */
  private void handleImage(byte[] msg) {
    final int INFO_COMPLETE = 1;
    recyclePreview();

    if (msg[1] == INFO_COMPLETE) {
      previewBitmap = BitmapFactory.decodeByteArray(msg, 2, msg.length - 2);
      if (saveBitmap(previewBitmap)) {
        Toast.makeText(this, R.string.camera_save_complete, Toast.LENGTH_SHORT).show();
      }
      else {
        Toast.makeText(this, R.string.camera_save_fail, Toast.LENGTH_SHORT).show();
      }
      Arrays.fill(payload, (byte) 0);
      payload[0] = (byte) 1;
      sendCommand((byte) STATUS_CAPTURE_COMPLETE, payload);
      handler.obtainMessage(16).sendToTarget();
    }
    else {
      previewBitmap = BitmapFactory.decodeByteArray(msg, 2, msg.length - 2);

    }
    previewView.setImageBitmap(previewBitmap);
  }

  private void refreshState() {
  }

  /**
   * Replaces any open connect dialog so only one exists. The user cannot cancel it; it closes only
   * through dismissConnectDialog, which runs on connection, on codes 6 and 7, and when a bond
   * falls to NONE.
   */
  private void showConnectDialog(boolean pairing) {
    dismissConnectDialog();
    connectDialog = new ProgressDialog(this);
    if (pairing) {
      connectDialog.setTitle(R.string.remocon_dialog_pairing_title);
      connectDialog.setMessage(getResources().getString(R.string.remocon_dialog_pairing_msg));
    }
    else {
      connectDialog.setTitle(R.string.remocon_dialog_connect_title);
      connectDialog.setMessage(getResources().getString(R.string.remocon_dialog_connect_msg));
    }
    connectDialog.setIndeterminate(true);
    connectDialog.setCancelable(false);
    connectDialog.show();
  }

  /**
   * Sent only while connected; otherwise the frame is dropped with a toast rather than queued.
   */
  private void sendData(byte[] data) {
    if (connection.getState() != BluetoothConnection.STATE_CONNECTED) {
      Toast.makeText(this, R.string.camera_not_connected, Toast.LENGTH_SHORT).show();
    }
    else {
      if (data.length > 0) {
        connection.write(data.length, data);
      }
    }
  }

  /**
   * The local flag and icon flip before sending, and the command carries no value, so which state
   * the remote ends in isn't decided here.
   */
  private void toggleFlash() {
    state.flashOn = (byte) (state.flashOn == 0 ? 1 : 0);
    if (state.flashOn > 0) {
      flashButton.setBackgroundResource(R.drawable.remocon_flash_on_button);
    }
    else {
      flashButton.setBackgroundResource(R.drawable.remocon_flash_off_button);
    }

    sendCommand((byte) STATUS_FLASH);
  }

  /**
   * Same pattern as toggleFlash, for the sound setting.
   */
  private void toggleSound() {
    state.soundOn = (byte) (state.soundOn == 0 ? 1 : 0);
    if (state.soundOn > 0) {
      soundButton.setBackgroundResource(R.drawable.remocon_sound_on_button);
    }
    else {
      soundButton.setBackgroundResource(R.drawable.remocon_sound_off_button);
    }
    sendCommand((byte) STATUS_SOUND);
  }

  /**
   * Toggles between 0 and PARAM_TIMER_DELAY_SEC and sends the new value, then drops any running
   * countdown, which sends the timer command a second time with 0xFF.
   */
  private void toggleTimer() {
    Arrays.fill(payload, (byte) 0);
    state.timerSeconds = (byte) (state.timerSeconds == 0 ? PARAM_TIMER_DELAY_SEC : 0);
    payload[0] = state.timerSeconds;

    sendCommand((byte) STATUS_SET_TIMER, payload);

    cancelCountdown(true);
    if (state.timerSeconds > 0) {
      timerButton.setBackgroundResource(R.drawable.remocon_timer_on_button);
    }
    else {
      timerButton.setBackgroundResource(R.drawable.remocon_timer_off_button);
    }
  }

  private void onCoverAnimationEnd() {
  }

  /**
   * The result arrives in onActivityResult under request code 1; nothing opens before onStart has
   * created the connection.
   */
  private void openDeviceList() {
    if (connection != null) {
      Intent scanIntent = new Intent(this, CometBluetoothDeviceListActivity.class);
      startActivityForResult(scanIntent, 1);
    }
  }

  /**
   * Cancel, then dismiss, then null the field, so calling this with no dialog does nothing.
   */
  private void dismissConnectDialog() {
    if (connectDialog != null) {
      if (connectDialog.isShowing()) {
        connectDialog.cancel();
      }
      connectDialog.dismiss();
    }
    connectDialog = null;
  }

  /**
   * Runs on every onStart, replacing the connection that onPause stopped, so returning to the
   * screen needs a new connect. Request code 23 is answered in onActivityResult, which closes the
   * activity if Bluetooth stays off.
   */
  private void initConnection() {
    connection = new BluetoothConnection(this, handler);
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter != null) {
      if (!bluetoothAdapter.isEnabled()) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, 23);
      }
    }
  }

  /**
   * Recycling frees the pixel memory at once, and the field is nulled so a recycled bitmap is
   * never drawn again.
   */
  private void recyclePreview() {
    if (previewBitmap != null) {
      previewBitmap.recycle();
    }
    previewBitmap = null;
  }

  private void dismissWaitDialog() {
    if (waitDialog != null) {
      if (waitDialog.isShowing()) {
        waitDialog.cancel();
      }
      waitDialog.dismiss();
    }
    waitDialog = null;
  }

  /**
   * Runs off the UI thread and only posts ticks through the handler. doInBackground polls every 10
   * ms and posts a count each time a second has passed, starting at the whole seconds of the given
   * time and counting down. Both completion and cancellation post a final 0.
   */
  public class CountdownTask extends AsyncTask<Integer, Integer, Void> {

    @Override
    protected Void doInBackground(Integer... params) {
      int timeMillis = params[0];
      long finishTime = System.currentTimeMillis() + timeMillis;

      // setup number of seconds
      int seconds = timeMillis / 1000;

      long step = 0;
      long currentTime;

      while (!isCancelled()) {
        currentTime = System.currentTimeMillis();

        if (currentTime >= finishTime) {
          break;
        }
        // step starts at 0, so the first tick goes out at once. For 3000 ms this posts 3 at 0 ms,
        // 2 near 1000 ms and 1 near 2000 ms, and the loop ends at 3000 ms before a 0 could be
        // posted from here.
        if (currentTime > step) {
          handler.obtainMessage(MESSAGE_COUNT, seconds, 1).sendToTarget();
          step = currentTime + 1000;
          seconds--;
        }

        // cancel(true) interrupts this sleep, which also ends the loop.
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          break;
        }
      }
      return null;
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      handler.obtainMessage(MESSAGE_COUNT, 0, 0).sendToTarget();
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      handler.obtainMessage(MESSAGE_COUNT, 0, 0).sendToTarget();
    }
  }

  private void setupAdView() {
    adView = new AdView(getApplicationContext());
    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    adView.setAdSize(AdSize.BANNER);

    // Pinned to the bottom centre of the root FrameLayout, spanning its width.
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    adView.setLayoutParams(lp);

    rootLayout.addView(adView);

    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
  }

  /**
   * Pairing started in pairDevice finishes here. Once the bond reaches BONDED, the connect dialog
   * is shown and, after a one-second pause, the device is connected as secure; a bond falling to
   * NONE closes the dialog. Registered in onCreate and removed in onDestroy.
   */
  private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

        if (intent.getExtras().getInt(BluetoothDevice.EXTRA_BOND_STATE) == BluetoothDevice.BOND_BONDED) {

          BluetoothDevice devReceived = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          if (devReceived != null) {
            showConnectDialog(false);
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                connection.connect(devReceived, true);
              }
            }, 1000);
          }
        }
        else {
          if (intent.getExtras().getInt(BluetoothDevice.EXTRA_BOND_STATE) == BluetoothDevice.BOND_NONE) {
            dismissConnectDialog();
          }
        }
      }
    }
  };

  /**
   * Drops the countdown without the 0xFF reset, since the link is about to stop, then frees the
   * dialog and preview and stops the connection.
   */
  public void release() {
    cancelCountdown(false);
    dismissConnectDialog();
    recyclePreview();
    if (connection != null) {
      connection.stop();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultcode, Intent data) {
    switch (requestCode) {
      case 23:
        if (resultcode == Activity.RESULT_OK) {
          Toast.makeText(this, R.string.bluetooth_activate, Toast.LENGTH_SHORT).show();
        }
        else {
          Toast.makeText(this, R.string.bluetooth_unactivate, Toast.LENGTH_SHORT).show();
          this.finish();
        }
        break;

      case 1:
        if (resultcode == Activity.RESULT_OK) {

          boolean pairing =
              data.getExtras().getBoolean(CometBluetoothDeviceListActivity.extraDevicePairing);

          showConnectDialog(pairing);

          if (pairing) {
            pairFromIntent(data);
          }
          else {
            connectFromIntent(data);
          }
        }
        break;
    }
  }

  /**
   * The power button opens the picker only while off, and the cover always toggles. Every other
   * control needs power on and otherwise shows a hint.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.imgBtnRemoconPower:
        if (!powerOn) {
          if (bluetoothAdapter.isEnabled()) {
            openDeviceList();
          }
          else {
            Toast.makeText(this, R.string.bluetooth_unactivate, Toast.LENGTH_SHORT).show();
          }
        }
        break;

      case R.id.imgBtnRemoconCover:
        toggleCover(!coverOpen);
        break;

      default:
        if (!powerOn) {
          Toast.makeText(this, R.string.remocon_power_on_msg, Toast.LENGTH_SHORT).show();
        }
        else {
          switch (v.getId()) {
            case R.id.imgBtnZoomOut:
              setZoom(state.zoomLevel - 1);
              break;

            case R.id.imgBtnZoomIn:
              setZoom(state.zoomLevel + 1);
              break;

            // Switching is refused when the remote has reported one camera or none. The seekbar
            // follows the camera switched to, the next index as the camera counts them, since
            // cameraIndex changes only when the next STATUS_CAMERA_INFO message arrives.
            case R.id.imgBtnRemoconSwitchMode:
              if (state.cameraCount > 1) {
                if ((state.cameraIndex + 1) % state.cameraCount > 0) {
                  zoomSeekBar.setProgress(0);
                  zoomSeekBar.setEnabled(false);
                }
                else {
                  zoomSeekBar.setProgress(state.zoomLevel);
                  zoomSeekBar.setEnabled(true);
                }
                sendCommand((byte) STATUS_SWITCH_CAMERA);
              }
              else {
                Toast.makeText(this, R.string.camera_switch_fail, Toast.LENGTH_SHORT).show();
              }

              break;

            case R.id.imgBtnRemoconShutter:
              takePicture();
              break;

            case R.id.imgBtnRemoconSave:
              setSaveMode(state.saveMode == 0, true);
              break;

            case R.id.imgBtnRemoconFlash:
              toggleFlash();
              break;

            case R.id.imgBtnRemoconSound:
              toggleSound();
              break;

            case R.id.imgBtnRemoconTimer:
              toggleTimer();
              break;
          }
        }
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_remocon_free);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    previewView = findViewById(R.id.imgViewRemoconPreview);
    updatePreviewImage();

    cameraModeIcon = findViewById(R.id.imgRemoconCamera);
    videoModeIcon = findViewById(R.id.imgRemoconVideo);

    countdownView = findViewById(R.id.imgCountdown);
    countdownView.setVisibility(View.GONE);

    powerButton = findViewById(R.id.imgBtnRemoconPower);
    powerButton.setOnClickListener(this);
    setPowerState(false);

    shutterButton = findViewById(R.id.imgBtnRemoconShutter);
    shutterButton.setOnClickListener(this);

    switchCameraButton = findViewById(R.id.imgBtnRemoconSwitchMode);
    switchCameraButton.setOnClickListener(this);

    zoomInButton = findViewById(R.id.imgBtnZoomIn);
    zoomInButton.setOnClickListener(this);

    zoomOutButton = findViewById(R.id.imgBtnZoomOut);
    zoomOutButton.setOnClickListener(this);

    camVideoSwitch = findViewById(R.id.switchCamVideo);
    if (camVideoSwitch != null) {
      // modeTouched is set by the first touch and never cleared. Checked changes before any touch
      // only update the icons, and every later change sends STATUS_CAM_MODE.
      camVideoSwitch.setOnTouchListener(new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
          modeTouched = true;
          return false;
        }
      });
      camVideoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (isChecked) {
            cameraModeIcon.setBackgroundResource(R.drawable.remocon_mode_cam);
            videoModeIcon.setBackgroundResource(R.drawable.remocon_mode_video_p);
          }
          else {
            cameraModeIcon.setBackgroundResource(R.drawable.remocon_mode_cam_p);
            videoModeIcon.setBackgroundResource(R.drawable.remocon_mode_video);
          }
          if (modeTouched) {
            sendCommand((byte) STATUS_CAM_MODE);
          }
        }
      });
    }

    zoomSeekBar = findViewById(R.id.seekBarZoom);
    zoomSeekBar.setOnSeekBarChangeListener(this);

    saveButton = findViewById(R.id.imgBtnRemoconSave);
    if (saveButton != null) {
      saveButton.setOnClickListener(this);
    }

    flashButton = findViewById(R.id.imgBtnRemoconFlash);
    if (flashButton != null) {
      flashButton.setOnClickListener(this);
    }

    soundButton = findViewById(R.id.imgBtnRemoconSound);
    if (soundButton != null) {
      soundButton.setOnClickListener(this);
    }

    timerButton = findViewById(R.id.imgBtnRemoconTimer);
    if (timerButton != null) {
      timerButton.setOnClickListener(this);
    }

    coverButton = findViewById(R.id.imgBtnRemoconCover);
    if (coverButton != null) {
      coverButton.setOnClickListener(this);
    }

    coverLayout = findViewById(R.id.layoutRemoconCover);
    onCoverAnimationEnd();

    receiveBuffer = ByteBuffer.allocate(10240);
    // Must hold one frame: 2 header bytes plus the 10-byte payload.
    sendBuffer = ByteBuffer.allocate(20);

    rootLayout = findViewById(R.id.rootLayout);

    setupAdView();

    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    registerReceiver(bondReceiver, filter);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    release();
    // drops a connect still waiting out its second after a bond, so it cannot reopen the link
    handler.removeCallbacksAndMessages(null);
    if (adView != null) {
      adView.destroy();
    }
    adView = null;

    unregisterReceiver(bondReceiver);

  }

  @Override
  protected void onPause() {
    super.onPause();
    if (connection != null) {
      connection.stop();
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshState();
  }

  @Override
  protected void onStart() {
    super.onStart();
    initConnection();
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    setZoom(seekBar.getProgress());
  }
}
