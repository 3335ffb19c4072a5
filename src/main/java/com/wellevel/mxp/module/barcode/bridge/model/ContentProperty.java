package com.wellevel.mxp.module.barcode.bridge.model;

import java.io.Serializable;

/**
 * The scanner's viewfinder frame: its color ("#RRGGBB" or "RRGGBB", "" for the default) and type.
 */
public class ContentProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String frameColor;
    private final String frameType;

    /**
     * A null or malformed frameColor makes the scanner draw its frame white.
     */
    public ContentProperty(String frameColor, String frameType) {
        this.frameColor = frameColor;
        this.frameType = frameType;
    }

    public String getFrameColor() {
        return frameColor;
    }
}
