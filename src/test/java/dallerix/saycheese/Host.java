package dallerix.saycheese;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: runs the main looper while other threads (timers, Bluetooth) work.
 */
final class Host {
  private Host() {}

  /** Runs the main looper until the condition holds, failing after the given milliseconds. */
  static void await(BooleanSupplier condition, long millis) throws InterruptedException {
    assertTrue("timed out", waitFor(condition, millis));
  }

  /** Runs the main looper until the condition holds or the given milliseconds pass. */
  private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
    long until = System.currentTimeMillis() + millis;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return true;
      if (System.currentTimeMillis() >= until) return false;
      Thread.sleep(20);
    }
  }

  /**
   * The next activity of this app that the given one starts within the given milliseconds,
   * skipping system screens; null when there is none.
   */
  static Intent nextScreen(Activity activity, long millis) throws InterruptedException {
    Intent[] found = new Intent[1];
    waitFor(() -> {
      Intent started;
      while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
        if (started.getComponent() != null
            && started.getComponent().getPackageName().equals(activity.getPackageName())) {
          found[0] = started;
          return true;
        }
      }
      return false;
    }, millis);
    return found[0];
  }
}
