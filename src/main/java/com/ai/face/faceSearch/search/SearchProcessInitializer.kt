package com.ai.face.faceSearch.search

import app.face.core.BaseFaceSearchProcessor
import app.face.core.FaceFrameProcessor
import app.face.core.FaceSearchProcessor
import app.face.core.SingleImageSearchProcessor

class SearchProcessInitializer(private val engine: FaceSearchEngine, private val builder: SearchProcessBuilder) {
    fun run() {
        // N_SEARCH_1 and N_SEARCH_M get dedicated processors; any other type falls back to
        // SingleImageSearchProcessor, replacing the engine's current processor.
        val processor: BaseFaceSearchProcessor =
            when {
                builder.searchType == SearchProcessBuilder.SearchType.N_SEARCH_1 -> FaceFrameProcessor(builder)
                builder.searchType == SearchProcessBuilder.SearchType.N_SEARCH_M -> FaceSearchProcessor(builder)
                else -> SingleImageSearchProcessor(builder)
            }
        engine.faceSearchProcess = processor
    }
}
