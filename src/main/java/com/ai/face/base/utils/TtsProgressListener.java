/*
 * Feeds engine progress back into TextToSpeechManager. Start marks the manager as speaking; done
 * or error clears that flag and calls speakNext, so the queue keeps draining one utterance at a
 * time even after a failed utterance.
 */
package com.ai.face.base.utils;

import android.speech.tts.UtteranceProgressListener;

/**
 * TtsProgressListener 负责监听 TextToSpeech 的播放进度。
 * 当语音开始、结束或出错时，会通知 TextToSpeechManager 进行相应的处理。
 */
public final class TtsProgressListener extends UtteranceProgressListener {
    public final TextToSpeechManager manager;

    public TtsProgressListener(TextToSpeechManager manager) {
        this.manager = manager;
    }

    @Override
    public void onStart(String utteranceId) {
        manager.speaking = true;
    }

    @Override
    public void onDone(String utteranceId) {
        // speaking is cleared before speakNext, so a speak() call made after the queue runs dry
        // starts playback itself.
        manager.speaking = false;
        manager.speakNext();  // 播放队列中的下一个文本
    }

    @Override
    public void onError(String utteranceId) {
        manager.speaking = false;
        manager.speakNext();  // 即使出现错误，也尝试播放队列中的下一个文本
    }
}
