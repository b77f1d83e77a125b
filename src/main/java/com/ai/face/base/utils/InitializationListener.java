package com.ai.face.base.utils;

/**
 * 文本转语音（TTS）初始化完成的监听器接口。
 */
public interface InitializationListener {
}
