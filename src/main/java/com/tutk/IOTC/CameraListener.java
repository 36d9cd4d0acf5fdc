/*
 * Declares a no-argument snapshot-completion callback.
 */
package com.tutk.IOTC;

/**
 * Told when a snapshot file has been written.
 */
public interface CameraListener {
    void OnSnapshotComplete();
}
