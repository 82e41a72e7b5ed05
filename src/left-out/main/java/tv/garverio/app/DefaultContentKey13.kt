/*
 * Passes any key to Navigation 3's defaultContentKey and returns whatever it yields.
 */
package tv.garverio.app

import androidx.navigation3.runtime.defaultContentKey

/** Named content-key strategy. */
private object DefaultContentKey13 : (Any) -> Any? {
    override fun invoke(it: Any): Any? = defaultContentKey(it)
}
