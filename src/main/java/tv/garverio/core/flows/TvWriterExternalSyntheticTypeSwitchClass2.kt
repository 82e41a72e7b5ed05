/*
 * Returns which RunOutcome case a value matches, checking cases from index i onward: 0 for
 * Finished, 1 for Paused, -1 for null, -2 otherwise.
 */
package tv.garverio.core.flows

internal object TvWriterExternalSyntheticTypeSwitchClass2 {
    fun switchDispatch(o: Any?, i: Int): Int {
        if (i >= 0) {
            if (i >= 3) {
                throw IndexOutOfBoundsException()
            }
        } else {
            throw IndexOutOfBoundsException()
        }
        if (o == null) {
            return -1
        }
        when (i) {
            0 -> {
                if (o is RunOutcome.Finished) {
                    return 0
                }
                if (o is RunOutcome.Paused) {
                    return 1
                }
            }

            // From index 1 a Finished falls through to -2, and only Paused still matches.
            1 -> {
                if (o is RunOutcome.Paused) {
                    return 1
                }
            }
        }
        return -2
    }
}
