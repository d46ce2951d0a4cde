/*
 * Wraps an iterator and pairs each element with a running count that starts at 0.
 */
package M1

public class IndexingIterator<out T>(private val iterator: Iterator<T>) : Iterator<IndexedValue<T>> {
private var count = 0

        public override fun next(): IndexedValue<T> {
            // count++ yields the old value, so the first element gets 0 and the second gets 1.
            val index = count++
            // A negative index means the counter overflowed
            if (index < 0) throwIndexOverflow()
            return IndexedValue(index, iterator.next())
        }

                public override fun hasNext(): Boolean = iterator.hasNext()
}
