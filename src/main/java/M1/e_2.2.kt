/*
 * Base set whose size comes from j(); subclasses supply j and iterator, and AbstractSet's equals
 * and hashCode then work from those two.
 */
package M1

import java.util.AbstractSet

/**
 * A base class providing inheritors with an implementation of
 * [size] that uses an overriding implementation of [j] to compute it.
 */
public abstract class e_2<E> protected constructor() : AbstractSet<E>(), MutableSet<E> {
    abstract fun j(): Int

    override final val size: Int get() = j()
}
