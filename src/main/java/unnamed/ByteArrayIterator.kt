/*
 * Walks a ByteArray from start to end, one element per call.
 */
package unnamed

import java.util.NoSuchElementException
import kotlin.collections.ByteIterator

internal class ByteArrayIterator(private val array: ByteArray) : ByteIterator() {
    private var index = 0

    override fun hasNext() = index < array.size

    override fun nextByte(): Byte {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undoes the increment, so later calls keep failing the same way.
            index--
            throw NoSuchElementException(e.message)
        }
    }
}
