package app.face.core

import com.ai.face.faceSearch.search.Image2FaceFeature

class DeleteFaceCoroutine(
    private val feature: Image2FaceFeature,
    private val fileName: String
) {
    /**
     * The cast throws unless faceDao is a FaceDaoImpl; removes the entries whose faceID is fileName.
     */
    suspend operator fun invoke() {
        (feature.faceDao as FaceDaoImpl).deleteByFaceId(fileName)
    }
}
