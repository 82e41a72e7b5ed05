/*
 * Gives the number of the first case, starting at index, whose type the value has; null gives -1
 * and no match gives -2.
 */
package tv.garverio.core.engine

import tv.garverio.core.model.Op

internal object DefaultEngineSwitchDispatch0 {
    fun switchDispatch(`$this`: Any?, index: Int): Int {
        require(index in 0..2) { throw IndexOutOfBoundsException() }
        return when (`$this`) {
            null -> -1
            else -> when {
                index <= 0 && `$this` is Op.Enable -> 0
                index <= 1 && `$this` is Op.KillWatchdog -> 1
                else -> -2
            }
        }
    }
}
