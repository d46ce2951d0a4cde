/*
 * Pairs an element b with its zero-based position a, printing itself as IndexedValue.
 */
package M1

public data class C_2<out T>(val a: Int, val b: T) {
    override fun toString(): String = "IndexedValue(index=$a, value=$b)"
}
