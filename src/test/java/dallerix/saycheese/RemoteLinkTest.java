/*
 * Robolectric tests that drive the remote-control screen against the camera screen over simulated
 * Bluetooth, and the device list screen on its own. Each test starts with the shadow adapter
 * enabled and the camera phone as its one bonded device. The remote is linked by answering its
 * device-list request with an address. For full links, a socket handed to the camera's accept
 * thread is joined to a socket on the camera phone by two pump threads. Those threads are recorded
 * so teardown, or a test, can interrupt them. Effects that cross threads are polled with
 * Host.await, and posted main-thread work is run by idling the main looper.
 */
package dallerix.saycheese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import dallerix.saycheese_free.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceCamera.class, DeviceJpegEncoder.class})
public class RemoteLinkTest {
  // Device addresses: CAMERA_PHONE is the bonded device the remote connects to; REMOTE_PHONE is
  // the peer the camera accepts and, in the list tests, an unbonded new device.
  private static final String CAMERA_PHONE = "00:11:22:33:44:55";
  private static final String REMOTE_PHONE = "66:77:88:99:AA:BB";

  // Pump threads started by carry, one per direction of each joined link; radioOff interrupts
  // every one.
  private final List<Thread> radio = new ArrayList<>();
  private BluetoothAdapter adapter;
  private BluetoothDevice cameraPhone;

  @Before
  public void radioOn() {
    adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    cameraPhone = adapter.getRemoteDevice(CAMERA_PHONE);
    // Only the camera phone is bonded, so the paired list starts with exactly one row; tests that
    // need no bonds replace this set with an empty one.
    Set<BluetoothDevice> bonded = new HashSet<>();
    bonded.add(cameraPhone);
    shadowOf(adapter).setBondedDevices(bonded);
  }

  @After
  public void radioOff() {
    // Runs after every test and is also called mid-test by lostLinkTurnsTheRemoteOff to cut the
    // link while the remote is still open.
    radio.forEach(Thread::interrupt);
  }

  /** The air between two sockets: what one writes, the other reads. */
  private void join(BluetoothSocket a, BluetoothSocket b) {
    // Two pumps are needed because each read blocks: a's written bytes are fed to b's input, and
    // b's written bytes to a's input.
    carry(air(a).getOutputStreamSink(), air(b).getInputStreamFeeder());
    carry(air(b).getOutputStreamSink(), air(a).getInputStreamFeeder());
  }

  private void carry(InputStream from, OutputStream to) {
    Thread thread = new Thread(() -> {
      byte[] buffer = new byte[4096];
      try {
        // Copies whatever arrives, up to 4096 bytes per read, until end of stream returns -1; an
        // IOException ends the thread quietly instead.
        for (int n; (n = from.read(buffer)) != -1; ) to.write(buffer, 0, n);
      } catch (IOException e) {
        // the link is gone
      }
    });
    thread.start();
    // Recorded so the thread can be interrupted when the test ends.
    radio.add(thread);
  }

  private static ShadowBluetoothSocket air(BluetoothSocket socket) {
    // The shadow exposes the socket's output sink and input feeder, which are the two ends join
    // and the frame test write to and read from.
    return Shadow.extract(socket);
  }

  private static ShadowBluetoothServerSocket listening(BluetoothServerSocket socket) {
    return Shadow.extract(socket);
  }

  private static <T extends View> T view(Activity activity, int id) {
    return activity.findViewById(id);
  }

  /** A remote whose power button opened the device list, where the user chose the given device. */
  private static RemoconActivity remoteChoosing(String address, boolean pairing) {
    // setup() takes the activity through create, start and resume. Pressing power must start the
    // device list for a result, which the next line asserts. The reply always asks for a secure
    // link, and pairing tells the remote whether to bond first.
    RemoconActivity remote = Robolectric.buildActivity(RemoconActivity.class).setup().get();
    view(remote, R.id.imgBtnRemoconPower).performClick();
    Intent list = shadowOf(remote).getNextStartedActivityForResult().intent;
    assertEquals(CometBluetoothDeviceListActivity.class.getName(), list.getComponent().getClassName());
    shadowOf(remote).receiveResult(list, Activity.RESULT_OK, new Intent()
        .putExtra(CometBluetoothDeviceListActivity.extraDeviceAddress, address)
        .putExtra(CometBluetoothDeviceListActivity.extraDeviceSecure, true)
        .putExtra(CometBluetoothDeviceListActivity.extraDevicePairing, pairing));
    return remote;
  }

  /** The remote as the user opens it, choosing the camera phone from the device list. */
  private RemoconActivity remoteConnectedTo(CameraActivity camera) throws Exception {
    RemoconActivity remote = remoteChoosing(CAMERA_PHONE, false);

    // the camera's listening socket takes the remote's call
    Object listener = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "connection"), "secureAcceptThread");
    BluetoothServerSocket server = ReflectionHelpers.getField(listener, "serverSocket");
    // Makes the pending accept return a socket whose peer is REMOTE_PHONE.
    BluetoothSocket cameraEnd = listening(server).deviceConnected(adapter.getRemoteDevice(REMOTE_PHONE));
    // The remote's end is taken from cameraPhone, the device it chose; join then pumps bytes both
    // ways between it and the camera's accepted end.
    join(cameraPhone.createRfcommSocketToServiceRecord(UUID.randomUUID()), cameraEnd);

    SeekBar zoom = view(remote, R.id.seekBarZoom);
    // A zoom maximum of 5 means the camera's zoom status has crossed the link, which is the sign
    // that the link is up; gives up after 5000 ms.
    Host.await(() -> zoom.getMax() == 5, 5000);
    return remote;
  }

  /** The colour in the middle of the picture that the view shows; 0 when it shows none. */
  private static int shown(ImageView view) {
    Bitmap bitmap = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    // Samples only the centre pixel. A black picture also reads as 0 here, because opaque black's
    // packed value is not 0 but transparent black's is.
    return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
  }

  @Test
  public void remoteShutterInSaveModeBringsThePhotoAndZoomStatusComesBack() throws Exception {
    CameraActivity camera = CameraScreenTest.openCamera();
    view(camera, R.id.btnCameraBluetooth).performClick();
    ShadowActivity.IntentForResult discoverable = shadowOf(camera).getNextStartedActivityForResult();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
    // Pressing the camera's Bluetooth button must first ask the system to make the device
    // discoverable, with request code 51.
    assertEquals(51, discoverable.requestCode);

    RemoconActivity remote = remoteConnectedTo(camera);
    CamPreview preview = view(camera, R.id.camPreview);
    ImageView remotePreview = view(remote, R.id.imgViewRemoconPreview);

    // a red NV21 frame: luma 76, then V 255 and U 85 for each 2x2 block
    Camera.Size size = preview.getCamera().getParameters().getPreviewSize();
    // NV21 holds a full luma plane plus an interleaved chroma plane half its size; a 640x480
    // preview, for example, gives 307200 + 153600 = 460800 bytes.
    byte[] frame = new byte[size.width * size.height * 3 / 2];
    Arrays.fill(frame, 0, size.width * size.height, (byte) 76);
    // Steps in pairs over the chroma plane, writing V then U. Its length, width*height/2, is even,
    // so i + 1 stays inside the array.
    for (int i = size.width * size.height; i < frame.length; i += 2) {
      frame[i] = (byte) 255;
      frame[i + 1] = (byte) 85;
    }
    ((ShadowCamera) Shadow.extract(preview.getCamera())).invokePreviewCallback(frame);
    // Loose bounds leave room for rounding in the YUV-to-RGB conversion; the remote only shows red
    // once the frame has been encoded, sent and decoded.
    Host.await(() -> Color.red(shown(remotePreview)) > 200 && Color.green(shown(remotePreview)) < 60, 5000);
    // The frame's width reaches the remote unchanged, so the preview is not scaled down on the
    // way.
    assertEquals(size.width, ((BitmapDrawable) remotePreview.getDrawable()).getBitmap().getWidth());

    // Save mode is chosen before the shutter, so the shot is saved on the camera and the
    // save-complete toast comes back to the remote.
    view(remote, R.id.imgBtnRemoconSave).performClick();
    view(remote, R.id.imgBtnRemoconShutter).performClick();
    Host.await(() -> remote.getString(R.string.camera_save_complete).equals(ShadowToast.getTextOfLatestToast()), 5000);
    // After the shot the remote's centre pixel must be grey: a red channel of 136, plus or minus
    // 8.
    assertEquals(Color.red(Color.GRAY), Color.red(shown(remotePreview)), 8);

    view(remote, R.id.imgBtnZoomIn).performClick();
    // Zoom in is applied on the camera, and the status it sends back moves the remote's seek bar
    // to 1 of 5.
    Host.await(() -> preview.getZoom() == 1, 5000);
    SeekBar zoom = view(remote, R.id.seekBarZoom);
    assertEquals(1, zoom.getProgress());
    assertEquals(5, zoom.getMax());
  }

  @Test
  public void remoteControlsReachTheCamera() throws Exception {
    CameraActivity camera = CameraScreenTest.openCamera();
    RemoconActivity remote = remoteConnectedTo(camera);
    CamPreview preview = view(camera, R.id.camPreview);

    SeekBar zoom = view(remote, R.id.seekBarZoom);
    // The remote's state is read by reflection under the field name state, so that it can be
    // checked against the camera's index.
    RemoconState state = ReflectionHelpers.getField(remote, "state");
    view(remote, R.id.imgBtnZoomIn).performClick();
    Host.await(() -> preview.getZoom() == 1, 5000);
    view(remote, R.id.imgBtnRemoconSwitchMode).performClick();
    // Switching mode moves the camera to index 1, where the remote disables zoom; switching back
    // re-enables it and keeps the earlier zoom of 1.
    Host.await(() -> preview.getCameraIndex() == 1 && state.cameraIndex == 1, 5000);
    assertFalse(zoom.isEnabled());
    view(remote, R.id.imgBtnRemoconSwitchMode).performClick();
    Host.await(() -> preview.getCameraIndex() == 0 && state.cameraIndex == 0, 5000);
    assertTrue(zoom.isEnabled());
    assertEquals(1, zoom.getProgress());

    View photoVideo = view(remote, R.id.switchCamVideo);
    // Taps the centre of the photo/video switch with a real touch, as a click alone may not flip
    // it; mode 2 on the camera is the result.
    CameraScreenTest.tap(photoVideo, photoVideo.getWidth() / 2f, photoVideo.getHeight() / 2f);
    Host.await(() -> preview.getMode() == 2, 5000);

    view(remote, R.id.imgBtnRemoconFlash).performClick();
    Host.await(() -> Camera.Parameters.FLASH_MODE_ON.equals(preview.getFlashMode()), 5000);

    view(remote, R.id.imgBtnRemoconSound).performClick();
    Host.await(preview::isSilent, 5000);

    view(remote, R.id.imgBtnRemoconCover).performClick();
    // Checked at once, with no waiting, because the cover's animation is expected to be set during
    // the click itself.
    assertTrue(view(remote, R.id.layoutRemoconCover).getAnimation() != null);
  }

  /** Whether the view's background is the given drawable resource. */
  private static boolean shows(View view, int drawable) {
    // Compares constant states, so two separately loaded drawables of the same resource count as
    // equal, while an object comparison would not.
    return view.getContext().getDrawable(drawable).getConstantState().equals(view.getBackground().getConstantState());
  }

  @Test
  public void deviceListShowsBondedDevicesReturnsTheChosenOneAndLongPressUnpairs() {
    shadowOf(cameraPhone).setName("Camera phone");
    // With createdBond true, bonding calls on this device succeed in the shadow.
    shadowOf(cameraPhone).setCreatedBond(true);
    shadowOf(cameraPhone).setBondState(BluetoothDevice.BOND_BONDED);
    CometBluetoothDeviceListActivity list = Robolectric.buildActivity(CometBluetoothDeviceListActivity.class).setup().get();
    ListView paired = view(list, R.id.ce_lv_paired_devices);
    // Each paired row reads as the name, a newline, then the address.
    assertEquals("Camera phone\n" + CAMERA_PHONE, paired.getAdapter().getItem(0));
    View row = paired.getAdapter().getView(0, null, paired);

    // A long press asks whether to unpair; confirming it and idling the main looper must leave the
    // device unbonded.
    paired.getOnItemLongClickListener().onItemLongClick(paired, row, 0, 0);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(BluetoothDevice.BOND_NONE, cameraPhone.getBondState());

    paired.performItemClick(row, 0, 0);
    Intent result = shadowOf(list).getResultIntent();
    assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    assertEquals(CAMERA_PHONE, result.getStringExtra(CometBluetoothDeviceListActivity.extraDeviceAddress));
    // A row from the paired list returns pairing false, since the device needs no bonding.
    assertFalse(result.getBooleanExtra(CometBluetoothDeviceListActivity.extraDevicePairing, true));
  }

  @Test
  public void deviceListWithoutBondsScansAndSaysWhenNothingIsFound() {
    shadowOf(adapter).setBondedDevices(new HashSet<>());
    CometBluetoothDeviceListActivity list = Robolectric.buildActivity(CometBluetoothDeviceListActivity.class).setup().get();
    ListView found = view(list, R.id.ce_lv_new_devices);
    // With no bonds, the paired list holds a single placeholder row.
    assertEquals(list.getString(R.string.ce_bt_list_none_paired),
        ((ListView) view(list, R.id.ce_lv_paired_devices)).getAdapter().getItem(0));

    View scan = view(list, R.id.ce_btn_scan);
    scan.performClick();
    assertTrue(adapter.isDiscovering());
    // Scanning starts discovery and hides the scan button until the scan ends.
    assertEquals(View.GONE, scan.getVisibility());
    adapter.cancelDiscovery();
    // Discovery is cancelled and its end is broadcast by hand; idling delivers it, and an empty
    // found list then gets the none-found row and the button back.
    list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(list.getString(R.string.ce_bt_list_none_found), found.getAdapter().getItem(0));
    assertEquals(View.VISIBLE, scan.getVisibility());
  }

  @Test
  public void deviceListTakesDevicesFromAnotherAppsDiscoveryAndTheScanningRowChoosesNothing() {
    shadowOf(adapter).setBondedDevices(new HashSet<>());
    BluetoothDevice newPhone = adapter.getRemoteDevice(REMOTE_PHONE);
    shadowOf(newPhone).setName("New phone");
    CometBluetoothDeviceListActivity list = Robolectric.buildActivity(CometBluetoothDeviceListActivity.class).setup().get();
    ListView found = view(list, R.id.ce_lv_new_devices);

    // another app's discovery ends, and another finds the phone, before any scan from here
    list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, newPhone));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("New phone\n" + REMOTE_PHONE, found.getAdapter().getItem(0));

    view(list, R.id.ce_btn_scan).performClick();
    // Once a scan starts, row 0 no longer holds the device, and clicking it must not finish the
    // activity with a result.
    found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
    assertFalse(list.isFinishing());

    // Found again during the scan, the phone is now row 0, and choosing it returns its address
    // with pairing true.
    list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, newPhone));
    shadowOf(Looper.getMainLooper()).idle();
    found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
    assertEquals(REMOTE_PHONE, shadowOf(list).getResultIntent().getStringExtra(CometBluetoothDeviceListActivity.extraDeviceAddress));
    assertTrue(shadowOf(list).getResultIntent().getBooleanExtra(CometBluetoothDeviceListActivity.extraDevicePairing, false));
  }

  @Test
  public void newDeviceIsPairedThenConnectedWhenTheBondArrives() throws Exception {
    BluetoothDevice newPhone = adapter.getRemoteDevice(REMOTE_PHONE);
    shadowOf(newPhone).setCreatedBond(true);
    RemoconActivity remote = remoteChoosing(REMOTE_PHONE, true);
    View power = view(remote, R.id.imgBtnRemoconPower);
    // Choosing an unbonded device with pairing set bonds it at once, because createdBond was true,
    // and a progress dialog waits for the bond.
    assertEquals(BluetoothDevice.BOND_BONDED, newPhone.getBondState());
    assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());

    remote.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, newPhone)
        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    // The first idle runs the bond receiver; the one-second idle then runs work it delayed on the
    // main looper before connecting.
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Host.await(() -> shows(power, R.drawable.remocon_power_on), 5000);
    assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
  }

  @Test
  public void controlsWhileOffShowTheHint() {
    RemoconActivity remote = Robolectric.buildActivity(RemoconActivity.class).setup().get();
    view(remote, R.id.imgBtnRemoconShutter).performClick();
    // With no link, the controls do nothing but show the hint to turn the remote on.
    assertEquals(remote.getString(R.string.remocon_power_on_msg), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void timerCountsDownOnTheRemoteWhileTheCameraBeepsThenShoots() throws Exception {
    CameraActivity camera = CameraScreenTest.openCamera();
    RemoconActivity remote = remoteConnectedTo(camera);
    View countdown = view(remote, R.id.imgCountdown);

    view(remote, R.id.imgBtnRemoconTimer).performClick();
    assertTrue(shows(view(remote, R.id.imgBtnRemoconTimer), R.drawable.remocon_timer_on_button));
    view(remote, R.id.imgBtnRemoconShutter).performClick();
    // With the timer on, the shutter starts a countdown on the remote that shows 3, then 1, then
    // hides; each wait has its own timeout in milliseconds.
    Host.await(() -> countdown.getVisibility() == View.VISIBLE && shows(countdown, R.drawable.num_3), 2000);
    Host.await(() -> shows(countdown, R.drawable.num_1), 4000);
    Host.await(() -> countdown.getVisibility() == View.GONE, 3000);

    // The camera beeps during the countdown but has not shot yet; only after another 3 seconds of
    // main-looper time is one photo saved.
    assertTrue(shadowOf(SoundEffectPlayer.getInstance(camera).soundPool).wasResourcePlayed(R.raw.beep));
    assertEquals(0, CameraScreenTest.photos().length);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals(1, CameraScreenTest.photos().length);
  }

  @Test
  public void lostLinkTurnsTheRemoteOff() throws Exception {
    RemoconActivity remote = remoteConnectedTo(CameraScreenTest.openCamera());
    View power = view(remote, R.id.imgBtnRemoconPower);
    assertTrue(shows(power, R.drawable.remocon_power_on));

    // Interrupting the pump threads stands for the link dropping, and the power button must return
    // to its off image.
    radioOff();
    Host.await(() -> shows(power, R.drawable.remocon_power_button), 5000);
  }

  @Test
  public void frameWhoseHeaderComesInPiecesArrivesAndTheCameraEndingTheLinkTurnsTheRemoteOff() throws Exception {
    // No camera screen is opened; the remote connects and turns on, and its socket's bytes are
    // then written by hand as the camera.
    RemoconActivity remote = remoteChoosing(CAMERA_PHONE, false);
    View power = view(remote, R.id.imgBtnRemoconPower);
    Host.await(() -> shows(power, R.drawable.remocon_power_on), 5000);

    // the camera's zoom status [1][16][2][7], its length header split over two reads
    BluetoothSocket link = cameraPhone.createRfcommSocketToServiceRecord(UUID.randomUUID());
    // Bytes written into this feeder are what the remote reads, so the test speaks as the camera.
    OutputStream camera = air(link).getInputStreamFeeder();
    InputStream received = link.getInputStream();
    // Sends only the first half of the length header.
    camera.write(new byte[] {0, 0});
    // Waits until the remote has consumed both bytes, so that the rest of the header surely
    // arrives in a later read; an IOException counts as not yet.
    Host.await(() -> {
      try {
        return received.available() == 0;
      } catch (IOException e) {
        return false;
      }
    }, 5000);
    // Completes the header as 0,0,0,4, giving a payload of 4 bytes; the remote must join the two
    // reads, then set the seek bar to a maximum of 7 and a progress of 2.
    camera.write(new byte[] {0, 4, 1, 16, 2, 7});
    SeekBar zoom = view(remote, R.id.seekBarZoom);
    Host.await(() -> zoom.getMax() == 7, 5000);
    assertEquals(2, zoom.getProgress());

    // Closing the feeder ends the remote's input stream, and the remote must turn itself off.
    camera.close();
    Host.await(() -> shows(power, R.drawable.remocon_power_button), 5000);
  }
}
