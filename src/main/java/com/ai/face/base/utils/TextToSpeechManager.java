/*
 * Queues text for the platform TextToSpeech engine and plays it one utterance at a time. The
 * constructor schedules initTts, and the engine reports back through onInit, which sets ready and
 * replays any text saved while the engine was starting. speak adds text to the queue and starts
 * speakNext only when nothing is playing. After that, TtsProgressListener calls speakNext after
 * each utterance finishes or fails. ready, speaking, initializing, queue and pendingText are
 * shared by these methods and the listener.
 */
package com.ai.face.base.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.LinkedList;
import java.util.Locale;

/**
 * 该类封装了文本转语音（Text-to-Speech, TTS）功能，
 * 提供了初始化、语音播放、队列管理等方法。
 */
public class TextToSpeechManager implements TextToSpeech.OnInitListener {
    public final Context context;
    public TextToSpeech tts;
    public boolean ready = false;

    public final Locale locale; // 使用 final 关键字确保不可变
    public String pendingText;

    public final LinkedList<String> queue = new LinkedList<>();
    public boolean speaking = false;

    public boolean initializing = false;

    /**
     * 构造函数
     * @param context 上下文
     * @param locale 本地化
     */
    public TextToSpeechManager(Context context, Locale locale) {
        this.context = context;
        this.locale = locale;
        // new Handler() binds to the calling thread's Looper, so the manager must be built on a
        // thread that has one; the engine is started 200 ms later.
        new Handler().postDelayed(this::initTts, 200);
    }


    /**
     * 初始化文本转语音（TTS）引擎。
     * 如果设备不支持指定的语言或缺少必要的语言数据文件，则会尝试引导用户安装所需的数据文件。
     *
     * @param status TTS引擎的初始化状态，成功时返回 TextToSpeech.SUCCESS.
     */
    @Override
    public final void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // 尝试设置默认语言
            int result = tts.setLanguage(this.locale);
            // Missing data or an unsupported locale leaves ready false, so the next speak() calls
            // initTts again and saves its text as pending.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TextToSpeechManager", "Language not supported or missing data.");
                // 初始化失败，更新状态
                initializing = false;
                ready = false;
                String errorMessage = "TTS Initialization failed: Language not supported or missing data.";
                Log.e("TextToSpeechManager", errorMessage);
                // 引导用户安装所需的数据文件
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_ACTIVITY_NEW_TASK is required because context may not be an Activity.
                context.startActivity(installIntent);
                return;
            }

            // 初始化成功，更新状态
            ready = true;
            initializing = false;

            // 如果有待处理的文本
            if (pendingText != null) {
                // Only the one text saved while not ready is replayed, because speak() overwrites
                // any earlier pending text.
                speak(pendingText);
                pendingText = null;
            }

            // 设置一个 OnUtteranceProgressListener 来监听播放状态
            tts.setOnUtteranceProgressListener(new TtsProgressListener(this));

        } else {
            String errorMessage = "Initialization failed with status: " + status;
            Log.e("TextToSpeechManager", errorMessage);
            // 初始化失败，更新状态
            initializing = false;
            ready = false;
            errorMessage = "TTS Initialization failed: " + errorMessage;
            Log.e("TextToSpeechManager", errorMessage);

            // 引导用户安装所需的数据文件（可选）
            if (errorMessage.contains("missing data")) {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(installIntent);
            }

        }
    }

    public final void initTts() {
        if (!initializing) {
            // The flag blocks a second engine while one is still starting; onInit clears it on
            // every outcome.
            initializing = true;
            // An engine whose start failed is shut down before it is replaced.
            if (tts != null) tts.shutdown();
            tts = new TextToSpeech(context, this); // TextToSpeech.OnInitListener
        }
    }

    public final void speak(String text) {
        speak(text, null);
    }

    /**
     * 将待播放的文本加入队列
     *
     * @param text                    待播放的文本
     */
    public final void speak(String text, SpeakCallback speakCompletedCallback) {
        // 检查 TTS 是否已经初始化并准备好
        if (tts != null && ready) {
            // Null, blank text and the literal word null in any letter case are dropped, so " NULL
            // " is ignored after trimming.
            if (text != null && !text.trim().isEmpty() && !text.trim().equalsIgnoreCase("null")) {
                queue.add(text);
                // When something is already playing, the text only waits in the queue until
                // TtsProgressListener calls speakNext.
                if (!speaking && ready) {
                    speaking = true;
                    speakNext();
                }
            }
        } else {
            // 如果没有准备好，则尝试重新初始化
            initTts();
            // Each call while not ready replaces pendingText, so of several early calls only the
            // last is spoken.
            pendingText = text; // 保存待播放的文本
        }

    }

    // 播放队列中的下一个文本
    public final void speakNext() {

        if (!queue.isEmpty() && ready) {
            String textToSpeak = queue.poll();
            // The text doubles as the utterance id. QUEUE_FLUSH would cut off anything still
            // playing, so ordering relies on speakNext running only when nothing is speaking.
            tts.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, null, textToSpeak);
        }
    }

    /**
     * 必要时的关闭 TTS
     */
    public final void shutdown() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            // Nulling tts lets a later speak() recreate the engine through initTts; queued texts
            // are not cleared.
            tts = null;
            ready = false;
            speaking = false;
        }
    }

    /**
     * 停止当前播放
     */
    public final void stop() {
        if (ready && tts != null) {
            // Texts still waiting in the queue stay there after stop.
            speaking = false;
            tts.stop();
        }
    }

    public final boolean isTTSReady() {
        return ready;
    }

    // 监听器暂未使用
    public final void setOnInitializationCompletedListener(InitializationListener listener) {
    }

}
