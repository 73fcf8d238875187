package dallerix.saycheese;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would: launches LogoActivity as the launcher does, lets its timer
 * fire, starts each activity of this app that the shown screen asks for, and writes a PNG of each
 * screen to target/. Not part of the test command: mvn -q -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Test
  public void start() throws Exception {
    Activity activity = Robolectric.buildActivity(LogoActivity.class).setup().get();
    while (activity != null) {
      String name = activity.getClass().getSimpleName();
      View root = activity.getWindow().getDecorView();
      Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(screen));
      try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("screen: " + name + " -> target/" + name + ".png");

      // the next screen of this app that this one asks for, waiting up to 3 s for its timers
      Intent next = Host.nextScreen(activity, 3000);
      activity = next == null ? null : Robolectric.buildActivity(
          Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }
  }
}
