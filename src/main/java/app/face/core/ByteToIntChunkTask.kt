/*
 * Packs each four input bytes into one int, filling at most 1024 target slots from startIndex;
 * bytes 11 22 33 44 become 0x44112233.
 */
package app.face.core

class ByteToIntChunkTask(
    private val startIndex: Int,
    private val target: IntArray,
    private val input: ByteArray
) {
     fun run() {
        val maxBatchSize = 1024
        // Clamped to target.size; input needs four bytes per slot.
        val end = (startIndex + maxBatchSize).coerceAtMost(target.size)
        var srcIndex = startIndex * 4
        for (i in startIndex until end) {
            target[i] = (
                    (input[srcIndex + 3].toInt() and 0xFF) shl 24) or
                    ((input[srcIndex].toInt() and 0xFF) shl 16) or
                    ((input[srcIndex + 1].toInt() and 0xFF) shl 8) or
                    (input[srcIndex + 2].toInt() and 0xFF
                    )
            srcIndex += 4
        }
    }
}
