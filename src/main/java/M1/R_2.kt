/*
 * Helpers of IndexingIterator and plus: throwIndexOverflow ends a count that overflowed,
 * collectionSizeOrNull gives an Iterable's size when it is a Collection, and mapCapacity turns an
 * expected element count into a hash table capacity that holds it below the default load factor
 * of 0.75.
 */
package M1

internal fun throwIndexOverflow(): Nothing = throw ArithmeticException("Index overflow has happened.")

internal fun <T> Iterable<T>.collectionSizeOrNull(): Int? = if (this is Collection<*>) size else null

internal fun mapCapacity(expectedSize: Int): Int = when {
    expectedSize < 3 -> expectedSize + 1
    expectedSize < (1 shl 30) -> (expectedSize / 0.75f + 1f).toInt()
    else -> Int.MAX_VALUE
}
