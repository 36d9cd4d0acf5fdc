/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which is not served by any registry:
 * only the members SpeechRecognitionIat uses, written from that caller.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
