/*
 * Looks up a key that must be present, telling a stored null apart from a missing key.
 */
@file:JvmMultifileClass
@file:JvmName("MapsKt")

package M1

import java.util.NoSuchElementException

@Suppress("UNCHECKED_CAST")
public fun <K, V> Map<K, V>.getOrImplicitDefault(key: K): V = when (this) {
    is MapWithDefault<*, *> -> (this as MapWithDefault<K, V>).getOrImplicitDefault(key)
    else -> {
        val value = get(key)
        // A null stored under a present key is returned as is: for a map holding k to null,
        // getOrImplicitDefault(k) returns null while getOrImplicitDefault(x) throws.
        if (value == null && !containsKey(key)) {
            throw NoSuchElementException("Key $key is missing in the map.")
        }
        value as V
    }
}
