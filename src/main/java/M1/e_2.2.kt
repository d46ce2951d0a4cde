/*
 * Base set whose size comes from computeSize(); subclasses supply computeSize and iterator, and
 * AbstractSet's equals and hashCode then work from those two.
 */
package M1

import java.util.AbstractSet

/**
 * A base class providing inheritors with an implementation of
 * [size] that uses an overriding implementation of [computeSize] to compute it.
 */
public abstract class AbstractMutableSet<E> protected constructor() : AbstractSet<E>(), MutableSet<E> {
    abstract fun computeSize(): Int

    override final val size: Int get() = computeSize()
}
