/*
 * Exposes Navigation 3's defaultContentKey as a function object, passing each key straight
 * through.
 */
package tv.garverio.app

import androidx.navigation3.runtime.defaultContentKey

/** Named content-key strategy. */
private object DefaultContentKey11 : (Any) -> Any? {
    override fun invoke(it: Any): Any? = defaultContentKey(it)
}
