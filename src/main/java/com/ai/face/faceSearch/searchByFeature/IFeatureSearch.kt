/*
 * Single-method interface, so a lambda can implement the feature search.
 */
package com.ai.face.faceSearch.searchByFeature

import androidx.annotation.Keep

@Keep
fun interface IFeatureSearch {
    fun search(faceFeature: String): FeatureSearchResult
}
