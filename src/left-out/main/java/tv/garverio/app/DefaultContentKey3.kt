/*
 * Wraps Navigation 3's defaultContentKey so it can be passed as a function.
 */
package tv.garverio.app

import androidx.navigation3.runtime.defaultContentKey

/** Named content-key strategy. */
private object DefaultContentKey3 : (Any) -> Any? {
    override fun invoke(it: Any): Any? = defaultContentKey(it)
}
