/*
 * Contract for supplying the bundled themes as a list; each implementation decides where they come
 * from.
 */
package tv.garverio.core.spec

interface ThemeSource {
    fun bundled(): List<Theme>
}
