package app.face.core

fun resetTipsTask(faceSearchProcessor: FaceSearchProcessor) {
    // Sends tip code -1 on the calling thread; there is no dispatcher switch here.
    faceSearchProcessor.processBuilder.callBack.onProcessTips(-1)
}
