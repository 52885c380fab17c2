/*
 * Plain JVM tests fix the behaviour of three iterators. The array iterators yield every element in
 * order, throw NoSuchElementException past the end and then still report no next element.
 * DistinctIterator keeps only the first element for each key.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class IteratorsTest {

    @Test
    fun arrayIteratorsYieldEachElementThenThrowNoSuchElement() {
        val booleans = BooleanArrayIterator(booleanArrayOf(true, false, true))
        assertEquals(listOf(true, false, true), booleans.asSequence().toList())
        assertThrows(NoSuchElementException::class.java) { booleans.nextBoolean() }
        assertFalse(booleans.hasNext())

        val bytes = ByteArrayIterator(byteArrayOf(3, -1))
        // The -1 checks that a negative byte comes back unchanged.
        assertEquals(listOf<Byte>(3, -1), bytes.asSequence().toList())
        assertThrows(NoSuchElementException::class.java) { bytes.nextByte() }
        assertFalse(bytes.hasNext())
    }

    @Test
    fun distinctIteratorYieldsTheFirstElementOfEachKey() {
        // Keyed by first letter, so "avocado" and "blueberry" repeat an earlier key and are
        // dropped.
        val words = DistinctIterator(listOf("apple", "avocado", "banana", "blueberry", "cherry").iterator()) { it[0] }
        assertEquals(listOf("apple", "banana", "cherry"), words.asSequence().toList())
    }
}
