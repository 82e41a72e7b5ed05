/*
 * Callable object returning Navigation 3's defaultContentKey for whatever key it receives.
 */
package tv.garverio.app

import androidx.navigation3.runtime.defaultContentKey

/** Named content-key strategy. */
private object DefaultContentKey5 : (Any) -> Any? {
    override fun invoke(it: Any): Any? = defaultContentKey(it)
}
