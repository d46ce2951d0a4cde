/*
 * Shares the JVM class SetsKt with the other files that name it; setOf wraps one element in an
 * immutable singleton set.
 */
@file:JvmMultifileClass
@file:JvmName("SetsKt")

package M1

import java.util.Collections

public fun <T> setOf(element: T): Set<T> = Collections.singleton(element)
