/*
 * Wraps the platform text-to-speech engine so callers can queue text on the notification audio
 * stream and ask whether any utterance is still pending. initialize creates the engine once. Its
 * status callback starts a worker thread that attaches a progress listener, sets the default
 * locale and then runs the caller's completion code on a further thread. Pending utterance ids are
 * kept in a list guarded by its own lock: speak adds an id, the listener removes it on completion
 * or error, and destroy clears the list while shutting the engine down.
 */
package de.ixsatro.ttf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.Engine;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.Locale;

class TTSWrapper {
    private TextToSpeech mTTS;
    /**
     * Holds ids that were queued or started and are not yet done or failed; isSpeaking is true
     * while this list is non-empty.
     */
    private final ArrayList<String> mUtteranceIds = new ArrayList<>();
    private boolean initialized = false;
    /**
     * Counter for utterance ids, incremented only while the mUtteranceIds lock is held.
     */
    private volatile int mUtteranceId = 0;

    void initialize(Context context, Runnable codeWhenFinished) {
        if (mTTS == null) {
            try {
                // If the constructor throws, the exception is swallowed and mTTS stays null, so a
                // later initialize call tries again.
                mTTS = new TextToSpeech(context, (status) -> {
                    initialized = status == TextToSpeech.SUCCESS;
                    if (initialized) {
                        new Thread() {
                            @Override
                            public void run() {
                                // the callback may fire before the constructor has returned and mTTS is assigned
                                int tries=0;
                                // Waits at most about one second, 100 polls of 10 ms each, for the
                                // field to be assigned.
                                while(mTTS==null&&tries++<100){
                                    try {
                                        sleep(10);
                                    } catch (InterruptedException e) {
                                        //ignore
                                    }
                                }
                                // The language and the completion code are applied only if the
                                // listener registers successfully. onStart adds an id only when it
                                // is absent, since speak has usually added it already.
                                if (mTTS != null && mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                    @Override
                                    public void onStart(String utteranceId) {
                                        synchronized (mUtteranceIds) {
                                            if (!mUtteranceIds.contains(utteranceId)) {
                                                mUtteranceIds.add(utteranceId);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onDone(String utteranceId) {
                                        synchronized (mUtteranceIds) {
                                            mUtteranceIds.remove(utteranceId);
                                        }
                                    }

                                    @Override
                                    public void onError(String utteranceId) {
                                        synchronized (mUtteranceIds) {
                                            mUtteranceIds.remove(utteranceId);
                                        }
                                    }
                                }) == TextToSpeech.SUCCESS) {
                                    mTTS.setLanguage(Locale.getDefault());
                                    if (codeWhenFinished != null) {
                                        // The completion code runs on its own thread, not on the
                                        // engine's thread or the caller's.
                                        new Thread(codeWhenFinished).start();
                                    }
                                }
                            }
                        }.start();
                    }
                });
            } catch (Exception e) {
                //ignore
            }
        }
    }

    boolean isInitialized() {
        return initialized;
    }

    void destroy() {
        if (mTTS != null) {
            this.mTTS.shutdown();
            // Resetting initialized makes isInitialized report false until a new initialize
            // succeeds.
            this.initialized = false;
            mTTS = null;
            synchronized (mUtteranceIds) {
                mUtteranceIds.clear();
            }
        }
    }

    void speak(final String text) {
        if (mTTS != null && text != null) {
            synchronized (mUtteranceIds) {
                // Ids are decimal counter values, so the first three calls use "0", "1" and "2".
                final String id = Integer.toString(mUtteranceId++);
                final Bundle params = new Bundle(1);
                // Plays on the notification stream rather than the engine's default stream.
                params.putInt(Engine.KEY_PARAM_STREAM, AudioManager.STREAM_NOTIFICATION);
                // The id is recorded before speak is called so isSpeaking turns true at once, and
                // it is removed again if the engine rejects the request.
                mUtteranceIds.add(id);
                if (mTTS.speak(text, TextToSpeech.QUEUE_ADD, params, id) == TextToSpeech.ERROR) {
                    mUtteranceIds.remove(id);
                }
            }
        }
    }

    boolean isSpeaking() {
        synchronized (mUtteranceIds) {
            return !mUtteranceIds.isEmpty();
        }
    }
}
