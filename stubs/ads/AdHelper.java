package lanbenor.nohadev;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no ads are shown. loadBanner leaves the ad
 * layout empty and refresh does nothing.
 */
final class AdHelper
{
    static void loadBanner(Activity activity, LinearLayout adLayout)
    {
    }

    static void refresh()
    {
    }
}
