/*
 * Wraps an iterator and pairs each element with a running count that starts at 0.
 */
package M1

public class E_2<out T>(iterator: Iterator<T>) : Iterator<C_2<T>> {
private var b = 0
private val a = iterator

        public override fun next(): C_2<T> {
            // b++ yields the old value, so the first element gets 0 and the second gets 1.
            val index = b++
            // A negative index means the counter overflowed
            if (index < 0) o()
            return C_2(index, a.next())
        }

                public override fun hasNext(): Boolean = a.hasNext()
}
