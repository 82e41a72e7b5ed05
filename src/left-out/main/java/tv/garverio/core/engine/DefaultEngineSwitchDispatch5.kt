/*
 * Sorts a value into case 0 for Op.Install or 1 for Op.InstallStream, trying only cases at or
 * after index; null gives -1, others -2.
 */
package tv.garverio.core.engine

import tv.garverio.core.model.Op

internal object DefaultEngineSwitchDispatch5 {
    fun switchDispatch(`$this`: Any?, index: Int): Int {
        require(index in 0..2) { throw IndexOutOfBoundsException() }
        return when (`$this`) {
            null -> -1
            else -> when {
                index <= 0 && `$this` is Op.Install -> 0
                index <= 1 && `$this` is Op.InstallStream -> 1
                else -> -2
            }
        }
    }
}
