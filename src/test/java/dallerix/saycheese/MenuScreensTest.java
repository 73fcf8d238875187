/*
 * Exercises the start-up and menu screens under Robolectric. It covers the logo's back key and
 * delay, the main menu's delayed buttons, the ad view, screen launches and privacy link, the
 * first-run tutorial, the permission prompts, and the help window's size and locale art.
 * Host.nextScreen drains the intents each screen started and returns the first one for this app.
 * tutorialSeen stores the preference that stops the menu from opening the tutorial first.
 */
package dallerix.saycheese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import dallerix.saycheese_free.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private MainMenuActivity menu() {
    return Robolectric.buildActivity(MainMenuActivity.class).setup().get();
  }

  private void tutorialSeen() {
    // Setting "virgin" to false in the "preferences" store marks the tutorial as seen.
    new PreferencesStore(app, "preferences").setBoolean("virgin", false);
  }

  @Test
  public void logoIgnoresBackThenOpensMainMenuAfterOneSecond() throws Exception {
    LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();

    // onKeyDown returns true for back, consuming the key, and the logo keeps running.
    assertTrue(logo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertFalse(logo.isFinishing());

    // Waits up to 3 s for the logo's timer to start the main menu. The logo must then finish
    // within 1 s.
    Intent next = Host.nextScreen(logo, 3000);
    assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
    Host.await(logo::isFinishing, 1000);
  }

  @Test
  public void mainMenuEnablesButtonsAfterTwoSecondsAndOpensEachScreen() throws Exception {
    tutorialSeen();
    MainMenuActivity menu = menu();
    View camera = menu.findViewById(R.id.imgBtnCamera);
    View remote = menu.findViewById(R.id.imgBtnRemocon);
    FrameLayout root = menu.findViewById(R.id.framelayout_root);

    // Both buttons start disabled and must enable within 4 s. The ad view must be the root's last
    // child.
    assertFalse(camera.isEnabled());
    assertFalse(remote.isEnabled());
    assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof AdView);
    Host.await(() -> camera.isEnabled() && remote.isEnabled(), 4000);

    camera.performClick();
    // A timeout of 0 checks only once, so the click must already have started the activity.
    assertEquals(CameraActivity.class.getName(), Host.nextScreen(menu, 0).getComponent().getClassName());
    remote.performClick();
    assertEquals(RemoconActivity.class.getName(), Host.nextScreen(menu, 0).getComponent().getClassName());
    menu.findViewById(R.id.imgBtnHelp).performClick();
    Intent help = Host.nextScreen(menu, 0);
    assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
    // Help opened from the button is not in tutorial mode. The default of true makes a missing
    // extra fail.
    assertFalse(help.getBooleanExtra("tutorialMode", true));

    menu.findViewById(R.id.textPrivacyPolicy).performClick();
    // The policy link opens an outside https view intent. nextScreen skips intents for other apps,
    // so the raw started intent is read instead.
    Intent policy = shadowOf(menu).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, policy.getAction());
    assertEquals("https", policy.getData().getScheme());
  }

  @Test
  public void firstRunOpensTutorialUntilDoNotShowAgainIsChecked() throws Exception {
    MainMenuActivity menu = menu();
    // With the tutorial unseen, the first screen started is help in tutorial mode, and the help
    // button animates.
    Intent tutorial = Host.nextScreen(menu, 0);
    assertTrue(tutorial.getBooleanExtra("tutorialMode", false));
    assertNotNull(menu.findViewById(R.id.imgBtnHelp).getAnimation());

    HelpActivity help = Robolectric.buildActivity(HelpActivity.class, tutorial).setup().get();
    CheckBox dontShowAgain = help.findViewById(R.id.checkBoxVirgin);
    assertEquals(View.VISIBLE, dontShowAgain.getVisibility());
    // Checking the box finishes help and saves the choice, so a new menu shows no animation.
    dontShowAgain.performClick();
    assertTrue(help.isFinishing());

    assertNull(menu().findViewById(R.id.imgBtnHelp).getAnimation());
  }

  /** Answers the open permission dialog as the system does; returns the permission it asked for. */
  private String answer(MainMenuActivity menu, int result) {
    // Robolectric records the permission request as an activity started for a result. The reply
    // carries the same names with one result each.
    Intent dialog = shadowOf(menu).getNextStartedActivityForResult().intent;
    String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    shadowOf(menu).receiveResult(dialog, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
    return names[0];
  }

  @Test
  public void permissionsAreAskedCameraStorageAudioAndRefusalsExplained() {
    tutorialSeen();
    MainMenuActivity menu = menu();
    int denied = PackageManager.PERMISSION_DENIED;

    // Requests come one at a time, camera, then storage, then audio, and each refusal shows its
    // own toast. Nothing is asked after the third.
    assertEquals(Manifest.permission.CAMERA, answer(menu, denied));
    assertEquals(menu.getString(R.string.camera_is_required), ShadowToast.getTextOfLatestToast());
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answer(menu, denied));
    assertEquals(menu.getString(R.string.write_storage_is_required), ShadowToast.getTextOfLatestToast());
    assertEquals(Manifest.permission.RECORD_AUDIO, answer(menu, denied));
    assertEquals(menu.getString(R.string.voice_sutter_not_available), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(menu).getNextStartedActivityForResult());
  }

  @Test
  public void grantedCameraIsNotAskedAgain() {
    tutorialSeen();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

    // With the camera permission already granted, the menu requests no permission at all.
    assertNull(shadowOf(menu()).getLastRequestedPermission());
  }

  @Test
  public void helpFillsNinetyPercentWithArtByLocaleAndCloses() {
    Intent intent = new Intent(app, HelpActivity.class).putExtra("tutorialMode", false);
    HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    DisplayMetrics screen = help.getResources().getDisplayMetrics();

    // The window is 90% of the screen in each direction, truncated to whole pixels.
    assertEquals((int) (screen.widthPixels * 0.9), help.getWindow().getAttributes().width);
    assertEquals((int) (screen.heightPixels * 0.9), help.getWindow().getAttributes().height);
    // The default locale shows the English art, and the checkbox is hidden outside tutorial mode.
    assertEquals(R.drawable.tutorial_en, shadowOf(help.findViewById(R.id.rootLayoutHelp).getBackground()).getCreatedFromResId());
    assertEquals(View.GONE, help.findViewById(R.id.checkBoxVirgin).getVisibility());

    help.findViewById(R.id.imgBtn_help_close).performClick();
    assertTrue(help.isFinishing());

    Locale locale = Locale.getDefault();
    // A Korean default locale picks tutorial_kr. The finally block restores the old locale so
    // later tests keep it.
    Locale.setDefault(Locale.KOREA);
    try {
      HelpActivity korean = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
      assertEquals(R.drawable.tutorial_kr, shadowOf(korean.findViewById(R.id.rootLayoutHelp).getBackground()).getCreatedFromResId());
    } finally {
      Locale.setDefault(locale);
    }
  }
}
