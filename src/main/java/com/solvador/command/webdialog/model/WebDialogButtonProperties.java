package com.solvador.command.webdialog.model;

import java.io.Serializable;

/**
 * Properties of a header button of a web dialog.
 */
public class WebDialogButtonProperties implements Serializable {

    /**
     * Nested in WebDialogCustomProperties, so it must stay Serializable for the intent extra.
     */
    private static final long serialVersionUID = 1L;

    public String text;
    public String image;
    public String font;
    /**
     * -1 when not set.
     */
    public int fontSize = -1;
    public String highlightedImage;
    public String textColor;
    public String textAlign;
    public String visible;
    public boolean useCustomClickEvent;
}
