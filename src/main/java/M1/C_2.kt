/*
 * Pairs an element value with its zero-based position index, printing itself as IndexedValue.
 */
package M1

public data class IndexedValue<out T>(val index: Int, val value: T) {
    override fun toString(): String = "IndexedValue(index=$index, value=$value)"
}
