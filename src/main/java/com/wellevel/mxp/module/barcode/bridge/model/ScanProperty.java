package com.wellevel.mxp.module.barcode.bridge.model;

import java.io.Serializable;

/**
 * Options of runScanner, handed to the scanner activity as the intent extra "scanProperty".
 * Header, footer and content may be null.
 */
public class ScanProperty implements Serializable {

    /**
     * Sent as a Serializable intent extra. Every field type, including MessageProperty and
     * ContentProperty, must stay Serializable or putting the extra fails.
     */
    private static final long serialVersionUID = 1L;

    private final int type;
    private final String mode;
    private final MessageProperty header;
    private final MessageProperty footer;
    private final ContentProperty content;
    private final boolean useClipboard;
    private final boolean useThumbnail;

    /**
     * The scanner reads only header, footer, content and useClipboard from these.
     */
    public ScanProperty(int type, String mode, MessageProperty header, MessageProperty footer,
                        ContentProperty content, boolean useClipboard, boolean useThumbnail) {
        this.type = type;
        this.mode = mode;
        this.header = header;
        this.footer = footer;
        this.content = content;
        this.useClipboard = useClipboard;
        this.useThumbnail = useThumbnail;
    }

    /** 1 for a barcode, 2 for a QR code. */
    public int getType() {
        return type;
    }

    public MessageProperty getHeader() {
        return header;
    }

    public MessageProperty getFooter() {
        return footer;
    }

    public ContentProperty getContent() {
        return content;
    }

    /** Whether the scanned text is also copied to the clipboard. */
    public boolean isUseClipboard() {
        return useClipboard;
    }
}
