package com.solvador.command.webdialog.model;

import java.io.Serializable;

/**
 * Options of a web dialog, passed to WebDialogActivity as an intent extra. A text left null was
 * not given.
 */
public class WebDialogProperties implements Serializable {

    /**
     * The whole object, including the nested custom properties, is written into the intent extra,
     * so every field must be Serializable.
     */
    private static final long serialVersionUID = 1L;

    public String headerTitleText;
    public String headerBackButtonText;
    public String headerCloseButtonText;
    public String footerBackButtonText;
    public String footerForwardButtonText;
    public String footerSystemBrowserButtonText;
    public String headerTextAlign;
    public String argument;
    public String autoScrollDirection;
    /**
     * The request headers as JSON object text.
     */
    public String reqHeaderValues;
    public boolean useOldTheme;
    public WebDialogCustomProperties custom;
}
