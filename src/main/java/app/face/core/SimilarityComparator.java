/*
 * Casts both arguments to FaceSearchResult and compares their face scores with Kotlin's
 * compareValues.
 */
package app.face.core;

import com.ai.face.faceSearch.utils.FaceSearchResult;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders search results by descending face score.
public final class SimilarityComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        // Passing b before a reverses the natural order. For example, scores 0.9 and 0.7 give a
        // negative result, so 0.9 sorts first.
        return ComparisonsKt.compareValues(((FaceSearchResult) b).getFaceScore(), ((FaceSearchResult) a).getFaceScore());
    }
}
