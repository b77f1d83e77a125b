/*
 * Empties the feature's face store via the DAO implementation's deleteAll.
 */
package app.face.core

import com.ai.face.faceSearch.search.Image2FaceFeature

class ClearFaceDaoTask(private val feature: Image2FaceFeature) {
    fun run() {
        (feature.faceDao as FaceDaoImpl).deleteAll()
    }
}
