/*
 * Looks up a key that must be present, telling a stored null apart from a missing key.
 */
@file:JvmMultifileClass
@file:JvmName("H_2")

package M1

import java.util.NoSuchElementException

@Suppress("UNCHECKED_CAST")
public fun <K, V> Map<K, V>.a(key: K): V = when (this) {
    is G_2<*, *> -> (this as G_2<K, V>).j(key)
    else -> {
        val value = get(key)
        // A null stored under a present key is returned as is: for a map holding k to null, a(k)
        // returns null while a(x) throws.
        if (value == null && !containsKey(key)) {
            throw NoSuchElementException("Key $key is missing in the map.")
        }
        value as V
    }
}
