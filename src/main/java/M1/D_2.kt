/*
 * Calls the factory on every iterator() call, so each pass starts over from a fresh iterator,
 * numbered from zero.
 */
package M1

public class D_2<out T>(iteratorFactory: () -> Iterator<T>) : Iterable<C_2<T>> {
private val a = iteratorFactory

public override fun iterator(): Iterator<C_2<T>> = E_2(a())
}
