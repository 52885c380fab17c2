/*
 * Lazily passes on source elements whose key has not been seen before, keeping each first
 * occurrence; the seen set grows with every distinct key.
 */
package unnamed

import kotlin.collections.AbstractIterator

internal class DistinctIterator<T, K>(private val source: Iterator<T>, private val keySelector: (T) -> K) : AbstractIterator<T>() {
    private val seen = HashSet<K>()

    override fun computeNext() {
        while (source.hasNext()) {
            val next = source.next()
            val key = keySelector(next)

            // add returns false for a repeated key, so that element is skipped; done() runs once
            // the source is exhausted.
            if (seen.add(key)) {
                setNext(next)
                return
            }
        }

        done()
    }
}
