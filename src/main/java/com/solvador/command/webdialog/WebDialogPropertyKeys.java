/*
 * Holds the string names of the web dialog's settings: intent extra names, the fields of the
 * dialog request such as header and footer texts, argument, theme and request headers, and the
 * names inside its custom header parts. WebDialogActivity reads its WebDialogProperties under
 * propertiesKey and the close callback under closeCBKey. The fields are public and static but not
 * final.
 */
package com.solvador.command.webdialog;

public final class WebDialogPropertyKeys {

    /**
     * Names of per-part settings in a custom header title or button, matching the fields
     * WebDialogActivity reads from those parts.
     */
    public static String backgroundColorKey = "backgroundColor";
    public static String visibleKey = "visible";
    public static String highlightedImageKey = "highlightedImage";
    public static String textAlignKey = "textAlign";
    public static String useCustomClickEventKey = "useCustomClickEvent";

    /**
     * Top-level names of the dialog request, matching the WebDialogProperties fields read in
     * onCreate.
     */
    public static String urlKey = "url";
    /**
     * WebDialogActivity reads this string extra from the launching intent and copies it unchanged
     * into its result intent.
     */
    public static String closeCBKey = "closeCB"; 
    public static String isInvokeKey = "isInvoke"; 
    public static String webDialogCallKey = "webDialogCall"; 
    /**
     * Extra name under which the launching intent carries the serialized WebDialogProperties.
     */
    public static String propertiesKey = "properties"; 
    public static String headerTitleTextKey = "headerTitleText"; 
    public static String headerBackButtonTextKey = "headerBackButtonText"; 
    public static String headerCloseButtonTextKey = "headerCloseButtonText";  
    public static String footerBackButtonTextKey = "footerBackButtonText"; 
    public static String footerForwardButtonTextKey = "footerForwardButtonText"; 
    public static String footerSystemBrowserButtonTextKey = "footerSystemBrowserButtonText"; 
    public static String headerTextAlignKey = "headerTextAlign"; 
    public static String argumentKey = "argument";
    public static String autoScrollDirectionKey = "autoScrollDirection";
    public static String useOldThemeKey = "useOldTheme"; 
    public static String reqHeaderValuesKey = "reqHeaderValues";

    public static String customKey = "custom";

    /**
     * Names inside the custom object: three header parts plus headerColor, then the text, image,
     * font, font size and text color of each part.
     */
    public static String headerTitleKey = "headerTitle"; 
    public static String headerLeftButtonKey = "headerLeftButton"; 
    public static String headerRightButtonKey = "headerRightButton"; 
    public static String headerColorKey = "headerColor"; 
    public static String textKey = "text"; 
    public static String imageKey = "image"; 
    public static String fontKey = "font"; 
    public static String fontSizeKey = "fontSize"; 
    public static String textColorKey = "textColor"; 
}
