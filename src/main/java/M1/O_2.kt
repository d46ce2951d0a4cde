/*
 * Shares the JVM class N_2 with the other files that name it; a wraps one element in an immutable
 * singleton set.
 */
@file:JvmMultifileClass
@file:JvmName("N_2")

package M1

import java.util.Collections

public fun <T> a(element: T): Set<T> = Collections.singleton(element)
