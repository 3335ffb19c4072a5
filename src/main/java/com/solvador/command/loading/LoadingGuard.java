package com.solvador.command.loading;

/**
 * State of the page-loading overlay: key events are swallowed while it shows (MXPWebView.onKeyDown),
 * and textChanged tells it to pick up a new MxpBaseProperties.loadingText.
 */
public final class LoadingGuard {
    static boolean loading = false;
    static boolean textChanged = false;

    public static boolean isLoading() {
        return loading;
    }

    public static void setTextChanged(boolean changed) {
        textChanged = changed;
    }
}
