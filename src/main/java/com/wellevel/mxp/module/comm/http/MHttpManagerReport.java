/*
 * Wraps the caller's request callback so that, on success, the parent's resultMap also holds the
 * reply text under "body" before the caller is told. Failures and progress reports pass through
 * unchanged.
 */
package com.wellevel.mxp.module.comm.http;

import com.wellevel.mxp.module.comm.listener.Listeners;

import java.util.HashMap;

/**
 * MHttpManager for the report handler: headers are added with addHeader, and a reply also carries
 * its text under "body" next to "status".
 */
public class MHttpManagerReport extends MHttpManager {

    public void addHeader(String key, String value) {
        setRequestHeader(key, value);
    }

    @Override
    public void requestAsynchronous(final Listeners.RequestCallback callback) {
        super.requestAsynchronous(new Listeners.RequestCallback() {
            @Override
            public void requestFailed(HashMap<?, ?> context) {
                callback.requestFailed(context);
            }

            @Override
            public void requestSuccessed(HashMap<?, ?> context) {
                // The copy runs before the caller's callback, so the caller can already read
                // "body". The failure path makes no copy.
                resultMap.put("body", resultMap.get("response"));
                callback.requestSuccessed(context);
            }

            @Override
            public void requestSendDataSize(HashMap<?, ?> context, int uniqueId, int completedLength, int totalLength) {
                callback.requestSendDataSize(context, uniqueId, completedLength, totalLength);
            }

            @Override
            public void requestReceiveDataSize(HashMap<?, ?> context, int uniqueId, int completedLength, int totalLength) {
                callback.requestReceiveDataSize(context, uniqueId, completedLength, totalLength);
            }
        });
    }
}
