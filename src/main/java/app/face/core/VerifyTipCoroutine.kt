package app.face.core

class VerifyTipCoroutine(private val owner: FaceSearchProcessor) {
    /**
     * Only sends tip 5 through processBuilder's callback.
     */
    suspend operator fun invoke() {
        owner.processBuilder.callBack.onProcessTips(5)
    }
}
