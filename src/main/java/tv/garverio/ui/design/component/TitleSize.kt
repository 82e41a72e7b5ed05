/*
 * Two choices of title size, named display and headline.
 */
package tv.garverio.ui.design.component

enum class TitleSize { DISPLAY, HEADLINE }
