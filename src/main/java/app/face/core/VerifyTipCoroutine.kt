package app.face.core

class VerifyTipCoroutine(private val owner: FaceSearchProcessor) {
    /**
     * Only sends tip 5 through processBuilder3's callback.
     */
    suspend operator fun invoke() {
        owner.processBuilder3.callBack.onProcessTips(5)
    }
}
