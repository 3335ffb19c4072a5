package com.solvador.command.webdialog.model;

import java.io.Serializable;

/**
 * Properties of the header title of a web dialog.
 */
public class WebDialogTitleProperties implements Serializable {

    /**
     * Nested in WebDialogCustomProperties and serialized with the dialog's intent extra.
     */
    private static final long serialVersionUID = 1L;

    public String text;
    public String image;
    public String font;
    /**
     * -1 when not set.
     */
    public int fontSize = -1;
    public String textColor;
    public String backgroundColor;
    public String textAlign;
    public String autoScrollDirection;
    public String visible;
}
