/*
 * Marker type with no methods, accepted as the second argument of TextToSpeechManager.speak.
 */
package com.ai.face.base.utils;

public interface SpeakCallback {
}
