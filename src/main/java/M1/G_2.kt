/*
 * Map with its own lookup getOrImplicitDefault, which the extension of that name in MapsKt calls
 * instead of get.
 */
package M1

internal interface MapWithDefault<K, V> : Map<K, V> {
    fun getOrImplicitDefault(key: K): V
}
