/*
 * Shows the help or tutorial screen as a floating panel sized to 90% of the display, with a
 * background picture chosen by the device locale and a close button. In tutorial mode a "do not
 * show again" checkbox is also shown; ticking it stores the "virgin" preference as false, which
 * MainMenuActivity reads on start to decide whether to open this screen again, and then the panel
 * closes.
 */
package dallerix.saycheese;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import dallerix.saycheese_free.R;

import java.util.Locale;

public class HelpActivity extends Activity implements View.OnClickListener
{
    private Context context = null;

    @Override
    public void finish()
    {
        super.finish();
        // Plays the zoom exit animation with no enter animation for the screen beneath; it follows
        // super.finish() so it applies to this close.
        overridePendingTransition(0, R.anim.zoom_exit);
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
    {
        super.onApplyThemeResource(theme, resid, first);
        // Applied with force set, so the panel style's attributes replace those of the activity's
        // own theme.
        theme.applyStyle(android.R.style.Theme_Panel, true);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.imgBtn_help_close:
                finish();
                break;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set animation
        overridePendingTransition(R.anim.zoom_enter, 0);

        // Setup the window
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to run before setContentView, or the framework throws.
        setContentView(R.layout.activity_help);

        // Set context
        context = this;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Point point = new Point();
        point.x = displayMetrics.widthPixels;
        point.y = displayMetrics.heightPixels;

        // Compound assignment narrows the double product back to int by truncation: a 1080x1920
        // display gives 972x1728, and a width of 1081 gives 972.9, stored as 972.
        point.x *= 0.9;
        point.y *= 0.9;

        getWindow().getAttributes().width = point.x;
        getWindow().getAttributes().height = point.y;

        // Insert background regarding system language
        FrameLayout rootLayout = findViewById(R.id.rootLayoutHelp);
        Locale locale = Locale.getDefault();

        // Only the exact Korean-language, Korea-country locale matches; Korean without that
        // country gets the English picture.
        if (locale.equals(Locale.KOREA))
            rootLayout.setBackgroundResource(R.drawable.tutorial_kr);
        else
            rootLayout.setBackgroundResource(R.drawable.tutorial_en);

        ImageButton closeButton = findViewById(R.id.imgBtn_help_close);
        closeButton.setOnClickListener(this);

        // checkbox
        CheckBox dontShowAgain = findViewById(R.id.checkBoxVirgin);

        dontShowAgain.setText(R.string.message_do_not_show_again);
        dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // store state
                new PreferencesStore(context, "preferences").setBoolean("virgin", !isChecked);

                // close the dialog immediately
                finish();
            }
        });

        boolean tutorialMode = getIntent().getExtras().getBoolean("tutorialMode");

        if (tutorialMode == false)
            dontShowAgain.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }
}
