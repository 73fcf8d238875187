/*
 * Runs the camera screen under Robolectric with DeviceCamera as its camera, then checks the
 * outcomes on disk and in the shadows. These cover saved JPEGs and their pixels, media-scan
 * broadcasts, shutter volume, recording state, zoom, focus areas, camera switching, colour effects
 * and the frame's turning. openCamera clears old photos, registers two cameras, builds the
 * activity and calls the surface callback so the preview opens its camera. touch() packs x,y pairs
 * into one MotionEvent with one pointer per pair.
 */
package dallerix.saycheese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import dallerix.saycheese_free.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceCamera.class)
public class CameraScreenTest {
  private CameraActivity activity;
  private CamPreview preview;

  /** Opens the camera screen with an empty photo folder; its surface then arrives as on a device. */
  static CameraActivity openCamera() {
    // Deletes earlier .jpg files so that photos() counts only this test's shots.
    for (File photo : photos()) photo.delete();
    DeviceCamera.install();
    CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
    CamPreview preview = activity.findViewById(R.id.camPreview);
    // Calls the surface callback as a device would when the preview's surface appears. The idle
    // then runs any messages posted to the main looper.
    preview.surfaceCreated(preview.getHolder());
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  static File[] photos() {
    // listFiles returns null when the folder is missing, for example after the video test deletes
    // it. An empty array is returned then.
    File[] photos = new File(StoragePaths.photoDirectory).listFiles((dir, name) -> name.endsWith(".jpg"));
    return photos == null ? new File[0] : photos;
  }

  static MotionEvent touch(int action, float... xy) {
    // Coordinates come in pairs, so four floats give two pointers, with ids 0 and 1.
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    // Both times are 0 and both precisions are 1. Meta state, button state, device, edge flags,
    // source and flags are all 0.
    return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  /** A finger's tap on the view at the given point. */
  static void tap(View view, float x, float y) {
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
  }

  private Camera camera() {
    return preview.getCamera();
  }

  @Before
  public void openScreen() {
    activity = openCamera();
    preview = activity.findViewById(R.id.camPreview);
  }

  @Test
  public void tapSavesJpegWithTheChosenFrameOnIt() throws Exception {
    // One press moves to the next frame, so the photo is taken with a frame drawn over it.
    activity.findViewById(R.id.btnCameraFrame).performClick();
    tap(preview, preview.getWidth() / 2f, preview.getHeight() / 2f);

    File[] photos = photos();
    assertEquals(1, photos.length);
    byte[] jpeg = Files.readAllBytes(photos[0].toPath());
    Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    // A width of 320 shows the photo kept DeviceCamera's size after the frame was drawn over it.
    assertEquals(320, photo.getWidth());
    // The centre must stay the camera's grey within 8 levels, which allows for JPEG loss, while
    // the corner must be reddish from the frame.
    assertEquals(Color.red(Color.GRAY), Color.red(photo.getPixel(160, 100)), 8);
    assertTrue(Color.red(photo.getPixel(3, 3)) > 200 && Color.green(photo.getPixel(3, 3)) < 100);
    // The scan broadcast must name the same path as the saved file.
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
        .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())
            && i.getData().getPath().equals(photos[0].getPath())));
    // the host's music volume, 7 of 15, is below half, so the shutter plays at half volume
    List<ShadowSoundPool.Playback> shots = shadowOf(SoundEffectPlayer.getInstance(activity).soundPool).getResourcePlaybacks(R.raw.shutter);
    // Only the last shutter playback is checked, the one from this tap.
    assertEquals(0.5f, shots.get(shots.size() - 1).leftVolume, 0.001f);
  }

  @Test
  public void videoModeTapStartsAndSecondTapStopsRecordingIntoThePhotoFolder() {
    File folder = new File(StoragePaths.photoDirectory);
    // Deleting the empty folder first shows that the tap in video mode creates it again.
    folder.delete();
    assertFalse(folder.exists());
    activity.findViewById(R.id.btnCameraMode).performClick();
    tap(preview, preview.getWidth() / 2f, preview.getHeight() / 2f);

    assertTrue(preview.isRecording());
    assertTrue(folder.isDirectory());
    // The movie goes into the photo folder as an .mp4 file.
    assertEquals(folder, new File(CamPreview.getMovieFileName()).getParentFile());
    assertTrue(CamPreview.getMovieFileName().endsWith(".mp4"));

    tap(preview, preview.getWidth() / 2f, preview.getHeight() / 2f);
    assertFalse(preview.isRecording());
    // Recording a video leaves no .jpg in the folder.
    assertEquals(0, photos().length);
  }

  @Test
  public void pinchZoomsTapFocusesSwitchChangesCameraAndEffectReachesIt() {
    float x = preview.getWidth() / 2f;
    float y = preview.getHeight() / 2f;
    preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
    // Two fingers 20 px apart spread to 50 px, and that widening is expected to raise the zoom by
    // exactly one step.
    preview.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x, y + 20));
    preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y, x, y + 50));
    assertEquals(1, preview.getZoom());
    // Checks both CamPreview's count and the camera parameters, so the zoom must have reached the
    // camera.
    assertEquals(1, camera().getParameters().getZoom());

    // One finger at a quarter of the width and half the height maps to camera point (0, 500), so
    // the focus box is (-100, 400, 100, 600).
    preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, preview.getWidth() / 4f, y));
    assertEquals(new Rect(-100, 400, 100, 600), camera().getParameters().getFocusAreas().get(0).rect);
    assertTrue(((ShadowCamera) shadowOf(camera())).hasRequestedAutoFocus());

    // Index 1 is the front camera that DeviceCamera.install registered.
    activity.findViewById(R.id.btnCameraSwitch).performClick();
    assertEquals(1, preview.getCameraIndex());
    assertTrue(preview.isFrontFacing());

    // Lets queued messages run, such as a reload of the effect list, before the dialog is built.
    shadowOf(Looper.getMainLooper()).idle();
    activity.findViewById(R.id.btnCameraEffect).performClick();
    // Clicks row 2 of none, mono, sepia.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    assertEquals("sepia", camera().getParameters().getColorEffect());
  }

  @Test
  public void orientationTurnsTheFrame() {
    // Child 1 of the preview's parent is the overlay that onCreate inserted.
    FrameOverlayView frames = (FrameOverlayView) ((android.view.ViewGroup) preview.getParent()).getChildAt(1);
    activity.findViewById(R.id.btnCameraFrame).performClick();
    Bitmap upright = frames.getFrameBitmap();
    // the frame's wide band is at the bottom when upright
    assertEquals(0, Color.alpha(upright.getPixel(40, upright.getHeight() / 2)));
    // The first probe, at x 40 and half height, lies in the clear middle. The second, 40 px above
    // the bottom, lies in the opaque band.
    assertEquals(255, Color.alpha(upright.getPixel(upright.getWidth() / 2, upright.getHeight() - 40)));

    // turned clockwise, the user's bottom is the screen's right edge
    activity.onRight();
    Bitmap turned = frames.getFrameBitmap();
    // After the turn the band covers the right edge, and the left and bottom probes are clear.
    assertEquals(255, Color.alpha(turned.getPixel(turned.getWidth() - 40, turned.getHeight() / 2)));
    assertEquals(0, Color.alpha(turned.getPixel(40, turned.getHeight() / 2)));
    assertEquals(0, Color.alpha(turned.getPixel(turned.getWidth() / 2, turned.getHeight() - 40)));
  }
}
