/*
 * Delegates every invocation to Navigation 3's defaultContentKey, adding no logic of its own.
 */
package tv.garverio.app

import androidx.navigation3.runtime.defaultContentKey

/** Named content-key strategy. */
private object DefaultContentKey17 : (Any) -> Any? {
    override fun invoke(it: Any): Any? = defaultContentKey(it)
}
