package lanbenor.nohadev;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities.
 *
 * <p>onCreate sets the subclass's content view and, when the subclass enables it, makes
 * R.id.toolbar the action bar, with up navigation when a parent activity is reachable.
 * Once the subclass's views exist (onPostCreate) the colors of the toolbar theme are handed
 * to {@link #onToolbarSwatchReady(int, int)}.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Tells whether an activity has a parent activity that up navigation can reach. */
    static class ParentChecker
    {
        /**
         * @param activity        the activity asking
         * @param navigationStyle the app's navigation style; the parent is found the same way
         *                        for every style
         * @return true when the manifest names a parent activity for this activity
         */
        boolean isReachable(Activity activity, String navigationStyle)
        {
            // Only a parent named in the manifest counts, so the same activity gives the same
            // answer under every navigation style.
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must exist before findViewById, or R.id.toolbar is not found.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps whatever action bar the theme gives, which may
            // be none.
            if (toolbar != null)
                setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar is null when neither the toolbar nor the theme supplies an
            // action bar; up is then not shown.
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Hands the toolbar theme's primary color and the text color that contrasts with it to the
     * subclass; its views exist by now. Without a toolbar_theme the activity theme is used.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // 0 means the activity theme sets no toolbar_theme, so the colors are read from the
        // activity's own theme.
        int themeId = ThemeUtils.getThemeAttrValue(this, R.attr.toolbar_theme);
        Context theme = themeId != 0 ? ThemeUtils.getThemeById(this, themeId) : this;
        // This runs after the subclass's onCreate has finished, so views found there can already
        // be tinted.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(theme, R.attr.colorPrimary),
                ThemeUtils.getContrastColor(theme));
    }

    /** Shows the given string as the toolbar title. */
    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    /**
     * Finishes the options menu the subclass has inflated; the base adds no items of its own.
     *
     * @param inflater    the inflater the subclass used
     * @param menu        the options menu
     * @param addOwnItems whether the base should add its items (it has none)
     * @return true to show the menu
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems)
    {
        // The inflater and addOwnItems are not used; the result is that of the standard
        // onCreateOptionsMenu.
        return super.onCreateOptionsMenu(menu);
    }

    /** Loads the ads once the activity has settled; the base has none to load. */
    public void onDelayedAdLoad()
    {
    }

    /**
     * The screen title reported to analytics for this activity.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * The screen type reported to analytics for this activity.
     */
    protected abstract String getActivityTypeForAnalytics();

    /** True when the subclass colors the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the app's activities, relative to the package. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** True when up navigation to a parent activity is offered. */
    protected abstract boolean isParentReachable();

    /** True when R.id.toolbar is set as the action bar. */
    protected abstract boolean isToolbarEnabled();

    /**
     * Receives the toolbar colors after onCreate.
     *
     * @param color     the toolbar's background color
     * @param textColor the color that contrasts with it
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /** Sets the activity's layout; called first in onCreate. */
    protected abstract void setContentView();
}
