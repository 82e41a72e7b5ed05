/*
 * Returns 0 for Op.Enable and 1 for Op.SetHome, skipping cases below index; null gives -1, others
 * -2, and index 2 always yields -2 for non-null values.
 */
package tv.garverio.core.engine

import tv.garverio.core.model.Op

internal object DefaultEngineSwitchDispatch4 {
    fun switchDispatch(`$this`: Any?, index: Int): Int {
        require(index in 0..2) { throw IndexOutOfBoundsException() }
        return when (`$this`) {
            null -> -1
            else -> when {
                index <= 0 && `$this` is Op.Enable -> 0
                index <= 1 && `$this` is Op.SetHome -> 1
                else -> -2
            }
        }
    }
}
