/*
 * Tells whether a value is a Failed (0) or Refused (1) engine outcome, searching from index; null
 * gives -1 and anything else -2.
 */
package tv.garverio.core.engine

internal object DefaultEngineSwitchDispatch3 {
    fun switchDispatch(`$this`: Any?, index: Int): Int {
        require(index in 0..2) { throw IndexOutOfBoundsException() }
        return when (`$this`) {
            null -> -1
            else -> when {
                index <= 0 && `$this` is DefaultEngine.Outcome.Failed -> 0
                index <= 1 && `$this` is DefaultEngine.Outcome.Refused -> 1
                else -> -2
            }
        }
    }
}
