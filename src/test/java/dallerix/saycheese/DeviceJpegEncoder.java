/*
 * Shadows YuvImage.compressToJpeg. Each pixel of the requested rectangle is converted from NV21 to
 * RGB with the usual BT.601 factors, and the result is built into a bitmap whose compress writes
 * the JPEG to the stream. The quality and the return value are those of Bitmap.compress.
 */
package dallerix.saycheese;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's JPEG encoder for YuvImage, which Robolectric leaves without one: turns the NV21
 * rectangle into colours and compresses them as a device's encoder would.
 */
@Implements(YuvImage.class)
public class DeviceJpegEncoder {
  @RealObject private YuvImage image;

  @Implementation
  protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
    byte[] nv21 = image.getYuvData();
    int width = image.getWidth();
    int[] pixels = new int[rectangle.width() * rectangle.height()];
    for (int y = rectangle.top; y < rectangle.bottom; y++) {
      for (int x = rectangle.left; x < rectangle.right; x++) {
        int luma = nv21[y * width + x] & 0xFF;
        // NV21 stores the full Y plane first, then V,U pairs, with one pair row for every two
        // pixel rows. x & ~1 picks the pair's even column, so pixel (5, 3) in a 320-wide image
        // reads V at 320*height + 320 + 4.
        int chroma = width * image.getHeight() + (y / 2) * width + (x & ~1);
        int v = (nv21[chroma] & 0xFF) - 128;
        int u = (nv21[chroma + 1] & 0xFF) - 128;
        pixels[(y - rectangle.top) * rectangle.width() + x - rectangle.left] =
            Color.rgb(clamp(luma + 1.402 * v), clamp(luma - 0.344 * u - 0.714 * v), clamp(luma + 1.772 * u));
      }
    }
    return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
        .compress(Bitmap.CompressFormat.JPEG, quality, stream);
  }

  private static int clamp(double value) {
    // The clamp runs before the cast, so 300.2 becomes 255 and -12.5 becomes 0.
    return (int) Math.max(0, Math.min(255, value));
  }
}
