/*
 * Abstract callback for the deprecated base-image flow: subclasses must handle tip codes and may
 * override either completion overload.
 */
package com.ai.face.base.baseImage;

import android.graphics.Bitmap;

@Deprecated
public abstract class BaseImageCallBack {
    public void onCompleted(Bitmap alignedFace, float blurLevel, float silentLiveValue) {
    }

    @Deprecated
    public void onCompleted(Bitmap alignedFace, float silentLiveValue) {
    }

    public abstract void onProcessTips(int tips);
}
