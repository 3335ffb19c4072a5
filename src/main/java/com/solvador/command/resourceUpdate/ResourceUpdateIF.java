package com.solvador.command.resourceUpdate;

/**
 * Receives the outcome of a resource patch request (UpdateUtil.requestPatchInfo).
 */
public interface ResourceUpdateIF {
    /**
     * Called on success with the request's code.
     */
    void sendSuccessCallback(int requestCode);

    /**
     * Called on failure with the error code.
     */
    void sendFailCallback(int errorCode);
}
