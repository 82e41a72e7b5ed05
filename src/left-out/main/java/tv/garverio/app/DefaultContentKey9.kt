/*
 * A function object whose only step is calling Navigation 3's defaultContentKey.
 */
package tv.garverio.app

import androidx.navigation3.runtime.defaultContentKey

/** Named content-key strategy. */
private object DefaultContentKey9 : (Any) -> Any? {
    override fun invoke(it: Any): Any? = defaultContentKey(it)
}
