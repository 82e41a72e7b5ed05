/*
 * Returns which AccessResult case a value matches, checking cases from index i onward: 0 for Ok, 1
 * for Failed, -1 for null, -2 otherwise.
 */
package tv.garverio.core.flows

internal object TvWriterExternalSyntheticTypeSwitchClass0 {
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
        // Example: an Ok with i = 1 skips case 0 and returns -2, and i = 2 always returns -2.
        when (i) {
            0 -> {
                if (o is AccessResult.Ok) {
                    return 0
                }
                if (o is AccessResult.Failed) {
                    return 1
                }
            }

            1 -> {
                if (o is AccessResult.Failed) {
                    return 1
                }
            }
        }
        return -2
    }
}
