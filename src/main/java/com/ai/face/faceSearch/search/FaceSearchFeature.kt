package com.ai.face.faceSearch.search

import androidx.annotation.Keep

/**
 * One face library entry as FaceSearchFeatureManger takes and returns it; faceFeature is the
 * Base64 feature string.
 */
@Keep
class FaceSearchFeature {
    var faceID: String? = null
    var faceFeature: String? = null
    var tag: String? = null
    var group: String? = null
    var updateTime: Long = 0
}
