package com.solvador.command.loading;

/**
 * The page-loading overlay built from the MxpBaseProperties.loading* settings; the native plugin
 * handler hands it out (MXPApplication.getMXPLoadingPlugin). No caller uses more than the
 * constructor yet.
 */
public class MXPLoadingPlugins {
}
