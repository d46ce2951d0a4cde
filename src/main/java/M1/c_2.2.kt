/*
 * Base collection whose size is final and is read from computeSize() on every access.
 */
package M1

import java.util.AbstractCollection

public abstract class AbstractMutableCollection<E> protected constructor() : AbstractCollection<E>(), MutableCollection<E> {
    abstract fun computeSize(): Int

    override final val size: Int get() = computeSize()
}
