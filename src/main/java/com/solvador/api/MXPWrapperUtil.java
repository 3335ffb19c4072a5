/*
 * Two lookup enums: each pluginAction constant carries a lowercase plugin name read through
 * getPluginName, and Error carries message text, its only constant holding the words "is
 * disabled.".
 */
package com.solvador.api;

/**
 * Maps the gated Cordova service names to their plugin names in hybridapp.xml.
 */
public class MXPWrapperUtil {

    /**
     * Callers match the constant name and use the string; several constants carry a B prefix that
     * the plugin name drops, as BBarcode gives "barcode" and Bnfc gives "nfc".
     */
    public enum pluginAction {
        BAppComm("appcomm"), BBarcode("barcode"), Camera("camera"), Capture("capture"), Contacts("contacts"),
        Geolocation("geolocation"), BLbs("lbs"), Logger("logger"), Crypto("crypto"),
        BLocalNotification("localnotification"), LockPlugin("lock"), SignaturePlugin("signature"), Media("media"),
        Notification("notification"), Bnfc("nfc"), Push("push");

        private final String pluginName;

        pluginAction(String pluginName) {
            this.pluginName = pluginName;
        }

        public final String getPluginName() { return this.pluginName; }
    }

    public enum Error {
        disable("is disabled.");

        private final String message;

        Error(String message) {
            this.message = message;
        }

        public final String getMessage() { return this.message; }
    }
}
