/*
 * Declares one snapshot operation taking a target path, byte limit and size.
 */
package com.tutk.IOTC;

/**
 * A monitor that can write its current picture as a JPEG of at most maxSize bytes.
 */
public interface IHardSnapshot {
    boolean hardSnapshot(String path, long maxSize, int width, int height);
}
