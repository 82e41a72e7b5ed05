/*
 * Forwards any key to Navigation 3's defaultContentKey and returns its nullable result directly.
 */
package tv.garverio.app

import androidx.navigation3.runtime.defaultContentKey

/** Named content-key strategy. */
private object DefaultContentKey19 : (Any) -> Any? {
    override fun invoke(it: Any): Any? = defaultContentKey(it)
}
