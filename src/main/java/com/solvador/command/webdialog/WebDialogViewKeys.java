/*
 * Holds string key names for view settings: an image list with its animation interval, text,
 * visibility, opacity and a key-handler switch.
 */
package com.solvador.command.webdialog;

/**
 * view 静态资源key集合，用于存储view相关的静态资源key
 */
public final class WebDialogViewKeys {

    public static String imagesKey = "images";
    public static String animationIntervalKey = "animationInterval";

    public static String textKey = "text";
    public static String visibleKey = "visible";
    public static String opacityKey = "opacity";

    public static String enableKeyHandlerKey = "enableKeyHandler";
}
