/*
 * Empty class whose instances act as manager handles in the native VPN calls.
 */
package com.tutk.IOTC;

public class KVManager {
}
