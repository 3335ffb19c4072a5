package com.solvador.command.signature.bridge;

import org.apache.cordova.CordovaPlugin;
import com.solvador.api.MXPCordovaPlugin;

/**
 * Base of the signature plugin (service SignaturePlugin); it has no actions of its own
 * (permission.module.BSignaturePlugin wraps it with the storage gate).
 */
public class BSignaturePlugin extends CordovaPlugin implements MXPCordovaPlugin {
}
