/*
 * Holds best similarity and matched face ID; isSuccess defaults to false.
 */
package com.ai.face.faceSearch.searchByFeature

import androidx.annotation.Keep

@Keep
data class FeatureSearchResult(
    val maxSimilarity: Float,
    val faceID: String,
    val isSuccess: Boolean = false
)
