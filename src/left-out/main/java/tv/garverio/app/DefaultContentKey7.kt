/*
 * Forwards each key unchanged to Navigation 3's defaultContentKey and returns its result.
 */
package tv.garverio.app

import androidx.navigation3.runtime.defaultContentKey

/** Named content-key strategy. */
private object DefaultContentKey7 : (Any) -> Any? {
    override fun invoke(it: Any): Any? = defaultContentKey(it)
}
