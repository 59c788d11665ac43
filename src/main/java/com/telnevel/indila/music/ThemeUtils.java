package com.telnevel.indila.music;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    /** The colour that the context's theme gives the attribute, 0 where it gives none. */
    static int resolveColorAttr(Context context, int attr) {
        // A single attribute sits at index 0. The array is recycled only after the value is read,
        // since a recycled array must not be used.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource (e.g. a theme) that the attribute names in the context's theme, 0 where none. */
    static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference is not followed, so data holds the referenced
        // resource id. Any other value type gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static Resources.Theme getThemeById(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme starts empty, so the style's values are all it holds.
        theme.applyStyle(themeId, true);
        return theme;
    }

    /** The theme's primary text colour: what stands out on the theme's background. */
    static int getContrastColor(Resources.Theme theme) {
        // White where the theme gives no primary text colour.
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text colour, or the given colour where the theme has none. */
    static int getThemeColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    /**
     * The caller's default is returned where the theme does not define the attribute.
     */
    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
