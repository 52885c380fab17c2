/*
 * Walks a BooleanArray from start to end, one element per call.
 */
package unnamed

import java.util.NoSuchElementException
import kotlin.collections.BooleanIterator

internal class BooleanArrayIterator(private val array: BooleanArray) : BooleanIterator() {
    private var index = 0

    override fun hasNext() = index < array.size

    override fun nextBoolean(): Boolean {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Rolls back the increment, so a failed call leaves the index at the array size.
            index--
            throw NoSuchElementException(e.message)
        }
    }
}
