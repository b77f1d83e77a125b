/*
 * Runs one chunk task per start index concurrently and returns once all finish; indexes 0, 1024
 * and 2048 cover 3072 slots.
 */
package app.face.core

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class ParallelByteToIntConverter(
    private val indexes: List<Int>,
    private val target: IntArray,
    private val source: ByteArray
) {
     suspend fun convert() {
        coroutineScope {
            indexes.map { index ->
                async {
                    ByteToIntChunkTask(index, target, source).run()
                }
            }.forEach { it.await() }
        }
    }
}
