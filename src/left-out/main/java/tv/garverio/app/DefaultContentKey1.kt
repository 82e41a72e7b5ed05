/*
 * Wraps Navigation 3's defaultContentKey as a callable object over any key.
 */
package tv.garverio.app

import androidx.navigation3.runtime.defaultContentKey

/** Named content-key strategy. */
private object DefaultContentKey1 : (Any) -> Any? {
    override fun invoke(it: Any): Any? = defaultContentKey(it)
}
