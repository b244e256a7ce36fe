package lanbenor.nohadev;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Colors and theme references read from themes.
 */
final class ThemeUtils
{
    /** The color the context's theme gives the attribute, 0 when it has none. */
    static int getAttrColor(Context context, int attr)
    {
        // One attribute asked for, so it sits at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        // The array goes back to a shared pool and must not be read after this.
        a.recycle();
        return color;
    }

    /** The resource id (e.g. a style) the context's theme gives the attribute, 0 when it has none. */
    static int getThemeAttrValue(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** A context whose theme is the context's theme with the given style applied over it. */
    static Context getThemeById(Context context, int themeId)
    {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * Text color that reads well on the theme's colorPrimary: near-white on a dark color,
     * near-black on a light one.
     */
    static int getContrastColor(Context theme)
    {
        // Luminance runs from 0 (black) to 1 (white); the alphas 0xDF (223/255) and 0xDE (222/255)
        // make both colors about 87% opaque.
        return ColorUtils.calculateLuminance(getAttrColor(theme, R.attr.colorPrimary)) < 0.5
                ? 0xDFFFFFFF : 0xDE000000;
    }

    /** The color half blended with the theme's colorPrimary, for inactive icons. */
    static int blendWithTheme(Context theme, int color)
    {
        // Equal parts of each: white on a black colorPrimary gives 0xFF7F7F7F.
        return ColorUtils.blendARGB(color, getAttrColor(theme, R.attr.colorPrimary), 0.5f);
    }
}
