/*
 * Map with its own lookup j, which the a extension in H_2 calls instead of get.
 */
package M1

internal interface G_2<K, V> : Map<K, V> {
    fun j(key: K): V
}
