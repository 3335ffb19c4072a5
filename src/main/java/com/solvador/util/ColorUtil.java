package com.solvador.util;

import android.content.Context;
import android.graphics.Color;

public class ColorUtil {

    /**
     * Drawable id for a name, with or without a file extension ("logo.png" and "logo" are the
     * same). Returns 0 when no such drawable exists.
     */
    public static int getResourceId(String name, Context context) {
        // Only the last extension is cut: "icon.v2.png" gives "icon.v2".
        int pos = name.lastIndexOf('.');
        if (pos != -1) name = name.substring(0, pos);
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getDrawableId(String file, Context context) {
        return getResourceId(file, context);
    }

    /**
     * Like Color.parseColor, but a hex value may leave out the leading "#" ("FF0000").
     * Throws IllegalArgumentException on a malformed value.
     */
    public static int parseColor(String color) {
        color = color.trim();
        // "FF0000" becomes "#FF0000" and "80FF0000" becomes "#80FF0000". Names such as "red" pass
        // unchanged, and "F00" is not padded and throws. A null color throws at trim.
        return Color.parseColor(color.matches("[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8}") ? "#" + color : color);
    }
}
