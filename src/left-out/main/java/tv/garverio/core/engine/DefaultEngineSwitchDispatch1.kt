/*
 * Returns the case number of the first Transfer type, from index on, that the value matches; null
 * yields -1 and no match yields -2.
 */
package tv.garverio.core.engine

import tv.garverio.core.ops.Transfer

internal object DefaultEngineSwitchDispatch1 {
    fun switchDispatch(`$this`: Any?, index: Int): Int {
        // An out-of-range index throws IndexOutOfBoundsException from the block.
        require(index in 0..3) { throw IndexOutOfBoundsException() }
        return when (`$this`) {
            null -> -1
            else -> when {
                index <= 0 && `$this` is Transfer.Push -> 0
                index <= 1 && `$this` is Transfer.Pull -> 1
                index <= 2 && `$this` is Transfer.StreamInstall -> 2
                else -> -2
            }
        }
    }
}
