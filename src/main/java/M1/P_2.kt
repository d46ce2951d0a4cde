@file:JvmMultifileClass
@file:JvmName("SetsKt")

package M1

public fun <T> emptySet(): Set<T> = kotlin.collections.emptySet()

/**
 * Picks a set by size: emptySet() for none, a fresh singleton for one, and this same set for more.
 */
public fun <T> Set<T>.optimizeReadOnlySet(): Set<T> = when (size) {
    0 -> emptySet()
    1 -> setOf(iterator().next())
    else -> this
}

public fun <T> setOf(vararg elements: T): Set<T> = elements.toSet()
