/*
 * Base collection whose size is final and is read from j() on every access.
 */
package M1

import java.util.AbstractCollection

public abstract class c_2<E> protected constructor() : AbstractCollection<E>(), MutableCollection<E> {
    abstract fun j(): Int

    override final val size: Int get() = j()
}
