/*
 * Base list whose size and index removal are final and routed to j and l; subclasses still supply
 * get.
 */
package M1

import java.util.AbstractList

/**
 * A base class providing inheritors with an implementation of
 * [size] that uses an overriding implementation of [j] to compute it.
 *
 * This list additionally delegates [removeAt] to [l].
 */
public abstract class d_2<E> protected constructor() : AbstractList<E>(), MutableList<E> {

    override final val size: Int get() = j()

    abstract fun j(): Int

    abstract fun l(index: Int): E

    /**
     * AbstractList's iterator remove and clear also call remove by index, so they reach l as well.
     */
    override final fun removeAt(index: Int): E = l(index)
}
