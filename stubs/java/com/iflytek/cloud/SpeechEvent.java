/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which is not served by any registry:
 * only the members SpeechRecognitionIat uses, written from that caller.
 */
package com.iflytek.cloud;

public class SpeechEvent {
    public static final int EVENT_SESSION_ID = 20001;
    public static final String KEY_EVENT_SESSION_ID = "session_id";
}
