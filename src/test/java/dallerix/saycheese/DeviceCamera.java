/*
 * Shadows android.hardware.Camera so the app sees device-like parameters and gets a real JPEG from
 * takePicture. install registers a back camera at index 0 and a front camera at index 1.
 * getParameters adds the effect list (none, mono, sepia), zoom support up to 5 and one focus area.
 * takePicture hands picture()'s grey 320x240 JPEG straight to the JPEG callback.
 */
package dallerix.saycheese;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's camera device: Robolectric's camera, with the lists a device reports (colour effects,
 * zoom up to 5, one focus area) and a grey 320x240 JPEG for each picture it takes.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
  @RealObject private Camera camera;

  static void install() {
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    ShadowCamera.addCameraInfo(0, back);
    ShadowCamera.addCameraInfo(1, front);
  }

  static byte[] picture() {
    Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.GRAY);
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
    return jpeg.toByteArray();
  }

  @Implementation
  @Override
  protected Camera.Parameters getParameters() {
    Camera.Parameters parameters = super.getParameters();
    // The keys are added only when absent, so values the app sets later, such as a chosen effect
    // or zoom, survive later reads.
    if (parameters.get("effect-values") == null) {
      parameters.set("effect-values", "none,mono,sepia");
      parameters.set("effect", "none");
      parameters.set("zoom-supported", "true");
      parameters.set("max-zoom", "5");
      parameters.set("zoom", "0");
      ((ShadowParameters) Shadow.extract(parameters)).setMaxNumFocusAreas(1);
    }
    return parameters;
  }

  @Implementation
  @Override
  protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
    // The shutter and raw callbacks are not called. The JPEG callback runs on the calling thread,
    // so the photo is already saved when the tap returns.
    jpeg.onPictureTaken(picture(), camera);
  }
}
