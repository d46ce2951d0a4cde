/*
 * Calls the factory on every iterator() call, so each pass starts over from a fresh iterator,
 * numbered from zero.
 */
package M1

public class IndexingIterable<out T>(private val iteratorFactory: () -> Iterator<T>) : Iterable<IndexedValue<T>> {

public override fun iterator(): Iterator<IndexedValue<T>> = IndexingIterator(iteratorFactory())
}
