/*
 * Five chip marks: three dot variants, a spinner, or none.
 */
package tv.garverio.ui.design.component

enum class ChipMark { DOT_SUCCESS, DOT_WARNING, DOT_HOLLOW, SPINNER, NONE }
