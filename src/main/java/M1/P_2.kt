@file:JvmMultifileClass
@file:JvmName("N_2")

package M1

public fun <T> b(): Set<T> = B_2

/**
 * Picks a set by size: b() for none, a fresh singleton for one, and this same set for more.
 */
public fun <T> Set<T>.c(): Set<T> = when (size) {
    0 -> b()
    1 -> a(iterator().next())
    else -> this
}

public fun <T> d(vararg elements: T): Set<T> = elements.toSet()
