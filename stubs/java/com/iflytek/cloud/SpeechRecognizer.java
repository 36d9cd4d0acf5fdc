/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which is not served by any registry:
 * only the members SpeechRecognitionIat uses, written from that caller.
 *
 * A plain recognizer: what it "hears" is the system property iflytek.words (words separated by
 * spaces). While a session listens it checks the property every 100 ms; words found are consumed
 * (each setting is heard once) and reported on the main thread: begin of speech, one volume
 * change per word, end of speech, then one result in the dictation JSON
 * ({"ws":[{"cw":[{"w":word}]},...]}). The session then ends.
 *
 * As in the SDK there is one recognizer: createRecognizer gives it, or a new one once it is
 * destroyed; a destroyed recognizer no longer listens.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class SpeechRecognizer {
    public static final String WORDS_PROPERTY = "iflytek.words";
    private static final int VOLUME_PER_WORD = 15;
    private static final long POLL_MS = 100;
    /** What startListening answers once destroyed: any code but SUCCESS. */
    private static final int ERROR_DESTROYED = -1;
    private static SpeechRecognizer instance;
    private boolean destroyed = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, String> params = new HashMap<String, String>();
    private Runnable listening;
    private int sn = 0;

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        if (instance == null)
            instance = new SpeechRecognizer();
        final SpeechRecognizer recognizer = instance;
        recognizer.handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onInit(ErrorCode.SUCCESS);
            }
        });
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null)
            params.clear();
        else
            params.put(key, value);
        return true;
    }

    public int startListening(final RecognizerListener listener) {
        if (destroyed)
            return ERROR_DESTROYED;
        stopListening();
        listening = new Runnable() {
            @Override
            public void run() {
                String heard = System.getProperty(WORDS_PROPERTY, "").trim();
                if (heard.isEmpty()) {
                    handler.postDelayed(this, POLL_MS);
                    return;
                }
                listening = null;
                System.clearProperty(WORDS_PROPERTY);
                hear(listener, heard.split("\\s+"));
            }
        };
        handler.post(listening);
        return ErrorCode.SUCCESS;
    }

    private void hear(final RecognizerListener listener, String[] words) {
        final String result;
        try {
            JSONArray ws = new JSONArray();
            for (String word : words)
                ws.put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", word))));
            result = new JSONObject().put("sn", ++sn).put("ls", true).put("ws", ws).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onBeginOfSpeech();
        for (String word : words)
            listener.onVolumeChanged(VOLUME_PER_WORD, word.getBytes());
        listener.onEndOfSpeech();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(new RecognizerResult(result), true);
            }
        });
    }

    /**
     * Stops listening for new words; a result already heard is still reported.
     */
    public void stopListening() {
        if (listening != null)
            handler.removeCallbacks(listening);
        listening = null;
    }

    /**
     * Stops listening and drops the reports not delivered yet.
     */
    public void cancel() {
        listening = null;
        handler.removeCallbacksAndMessages(null);
    }

    public void destroy() {
        cancel();
        destroyed = true;
        if (instance == this)
            instance = null;
    }
}
