package com.solvador.command.webdialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Header properties of the open web dialog, as the get actions return them. They are static because
 * "open" fills them from the host's plugin and the dialog page's plugin reads and updates them.
 */
public final class WebDialogPropertyMaps {

    /**
     * Synchronized because both dialog plugins read and write these maps. Iterating one still
     * needs a lock on that map.
     */
    public static final Map<String, Object> titleMap = Collections.synchronizedMap(new HashMap<String, Object>());
    public static final Map<String, Object> leftButtonMap = Collections.synchronizedMap(new HashMap<String, Object>());
    public static final Map<String, Object> rightButtonMap = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * Empties the three maps.
     */
    public static void reset() {
        // Each map is cleared on its own, so a reader between the calls can find some maps emptied
        // and others not.
        titleMap.clear();
        leftButtonMap.clear();
        rightButtonMap.clear();
    }
}
