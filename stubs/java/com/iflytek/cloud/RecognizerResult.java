/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which is not served by any registry:
 * only the members SpeechRecognitionIat uses, written from that caller.
 */
package com.iflytek.cloud;

public class RecognizerResult {
    private final String resultString;

    RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
