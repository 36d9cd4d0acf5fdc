/*
 * Callback that Monitor invokes with the session channel whenever frame data arrives.
 */
package com.tutk.IOTC;

public interface OnPlaySuccessListener {
    void onSuccess(int sessionChannel);
}
