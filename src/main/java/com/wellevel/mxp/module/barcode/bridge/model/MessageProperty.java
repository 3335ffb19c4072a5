package com.wellevel.mxp.module.barcode.bridge.model;

import java.io.Serializable;

/**
 * A text line shown by the scanner: its size in sp, its color ("#RRGGBB" or "RRGGBB") and its
 * margin in dp; 0 and "" keep the defaults.
 */
public class MessageProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;
    private final int size;
    private final String color;
    private final int margin;

    /**
     * A size of 0 keeps the default text size. A null or malformed color shows white. The margin
     * is multiplied by the screen density.
     */
    public MessageProperty(String text, int size, String color, int margin) {
        this.text = text;
        this.size = size;
        this.color = color;
        this.margin = margin;
    }

    public String getText() {
        return text;
    }

    public int getSize() {
        return size;
    }

    public String getColor() {
        return color;
    }

    public int getMargin() {
        return margin;
    }
}
