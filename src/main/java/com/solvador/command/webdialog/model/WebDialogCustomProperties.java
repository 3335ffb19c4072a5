package com.solvador.command.webdialog.model;

import java.io.Serializable;

/**
 * The "custom" option of a web dialog: header title, header buttons and header color.
 */
public class WebDialogCustomProperties implements Serializable {

    /**
     * Serialized within WebDialogProperties, so every field type added must be Serializable too.
     */
    private static final long serialVersionUID = 1L;

    public WebDialogTitleProperties headerTitle;
    public WebDialogButtonProperties headerLeftButton;
    public WebDialogButtonProperties headerRightButton;
    public String headerColor;
}
