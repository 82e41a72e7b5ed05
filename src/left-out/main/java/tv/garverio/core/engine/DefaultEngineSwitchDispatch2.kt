/*
 * Classifies a value by ProfileResolution type into case 0, 1 or 2, ignoring cases below index;
 * null returns -1.
 */
package tv.garverio.core.engine

import tv.garverio.core.spec.ProfileResolution

internal object DefaultEngineSwitchDispatch2 {
    fun switchDispatch(`$this`: Any?, index: Int): Int {
        require(index in 0..3) { throw IndexOutOfBoundsException() }
        return when (`$this`) {
            null -> -1
            else -> when {
                // For example, an Exact value with index 1 skips this case and returns -2.
                index <= 0 && `$this` is ProfileResolution.Exact -> 0
                index <= 1 && `$this` is ProfileResolution.BrandSureSet -> 1
                index <= 2 && `$this` is ProfileResolution.None -> 2
                else -> -2
            }
        }
    }
}
