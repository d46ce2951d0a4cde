/*
 * Base list whose size and index removal are final and routed to computeSize and removeAtIndex;
 * subclasses still supply get.
 */
package M1

import java.util.AbstractList

/**
 * A base class providing inheritors with an implementation of
 * [size] that uses an overriding implementation of [computeSize] to compute it.
 *
 * This list additionally delegates [removeAt] to [removeAtIndex].
 */
public abstract class AbstractMutableList<E> protected constructor() : AbstractList<E>(), MutableList<E> {

    override final val size: Int get() = computeSize()

    abstract fun computeSize(): Int

    abstract fun removeAtIndex(index: Int): E

    /**
     * AbstractList's iterator remove and clear also call remove by index, so they reach
     * removeAtIndex as well.
     */
    override final fun removeAt(index: Int): E = removeAtIndex(index)
}
