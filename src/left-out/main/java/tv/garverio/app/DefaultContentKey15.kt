/*
 * A function object that hands each key to Navigation 3's defaultContentKey unchanged.
 */
package tv.garverio.app

import androidx.navigation3.runtime.defaultContentKey

/** Named content-key strategy. */
private object DefaultContentKey15 : (Any) -> Any? {
    override fun invoke(it: Any): Any? = defaultContentKey(it)
}
