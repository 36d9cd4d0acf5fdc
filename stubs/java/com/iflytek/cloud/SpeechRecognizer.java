/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which is not served by any registry:
 * only the members SpeechRecognitionIat uses, written from that caller.
 *
 * A plain recognizer: what it "hears" is the system property iflytek.words (words separated by
 * spaces). A listening session that finds words consumes the property (each setting is heard
 * once) and reports, on the main thread: begin of speech, one volume change per word, end of
 * speech, then one result in the dictation JSON ({"ws":[{"cw":[{"w":word}]},...]}). A session
 * that finds none stays silent until stopped.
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
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, String> params = new HashMap<String, String>();
    private int sn = 0;

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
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
        String heard = System.getProperty(WORDS_PROPERTY, "").trim();
        if (heard.isEmpty())
            return ErrorCode.SUCCESS;
        System.clearProperty(WORDS_PROPERTY);
        final String[] words = heard.split("\\s+");
        final String result;
        try {
            JSONArray ws = new JSONArray();
            for (String word : words)
                ws.put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", word))));
            result = new JSONObject().put("sn", ++sn).put("ls", true).put("ws", ws).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBeginOfSpeech();
                for (String word : words)
                    listener.onVolumeChanged(VOLUME_PER_WORD, word.getBytes());
                listener.onEndOfSpeech();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(new RecognizerResult(result), true);
            }
        });
        return ErrorCode.SUCCESS;
    }

    public void stopListening() {
    }

    /**
     * Drops the reports not delivered yet.
     */
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    public void destroy() {
        cancel();
    }
}
