package tv.garverio.app

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build

/** The app's chosen language: the per-app locales the system holds, else the device's. */
object AppLanguage {
    fun wrap(context: Context): Context {
        val chosen = if (Build.VERSION.SDK_INT >= 33) context.getSystemService(LocaleManager::class.java)?.applicationLocales else null
        if (chosen == null || chosen.isEmpty) return context
        return context.createConfigurationContext(Configuration(context.resources.configuration).apply { setLocales(chosen) })
    }

    /** The language subtag, e.g. "en" or "fr". */
    fun tag(context: Context): String = context.resources.configuration.locales[0].language.ifEmpty { "en" }
}
