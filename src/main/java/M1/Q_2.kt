/*
 * Returns a new ordered union: this set's elements first, then the new ones from elements, with
 * each duplicate kept at its first position.
 */
@file:JvmMultifileClass
@file:JvmName("SetsKt")

package M1

import java.util.LinkedHashSet

public fun <T> Set<T>.plus(elements: Iterable<T>): Set<T> {
    val elementsSize = elements.collectionSizeOrNull()
    // Without a known size for the other elements, reserve room for twice this set
    val capacity = if (elementsSize != null) size + elementsSize else size * 2
    val result = LinkedHashSet<T>(mapCapacity(capacity))
    result.addAll(this)
    result.addAll(elements)
    return result
}
