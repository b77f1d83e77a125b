package app.face.core

import com.ai.face.faceSearch.search.Image2FaceFeature

class SaveFaceCoroutine(
    private val feature: Image2FaceFeature,
    private val fileName: String
) {
    /**
     * The cast throws unless faceDao is a FaceDaoImpl; removes entries tagged with fileName.
     */
    suspend operator fun invoke() {
        (feature.faceDao as FaceDaoImpl).deleteByTag(fileName)
    }
}
