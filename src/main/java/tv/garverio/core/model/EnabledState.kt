/*
 * Four states; DISABLED_USER and DISABLED are separate values that a when must match individually.
 */
package tv.garverio.core.model

enum class EnabledState { ENABLED, DISABLED_USER, DISABLED, DEFAULT }
