package app.face.core

class ProcessFailureTipTask(private val owner: SingleImageSearchProcessor) {
    /**
     * Reports tip code -1; ProcessStartTipTask reports 0 instead.
     */
    fun run() {
        owner.processBuilder.callBack.onProcessTips(-1)
    }
}
