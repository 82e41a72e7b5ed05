/*
 * Supplies the user-facing text for the flows by mapping each CopyKey to a string resource in the
 * setup, connect or manage module. The resource is then resolved and formatted in the app language
 * rather than the device default. For text, idOf picks the resource id, AppLanguage.wrap supplies
 * a context in the app language, and format fills in any named arguments. The date helpers take
 * their locale from that same wrapped context. The class keeps no mutable state; it holds only the
 * application context.
 */
package tv.garverio.app

import android.content.Context
import android.icu.text.MessageFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tv.garverio.core.flows.CopyKey
import tv.garverio.core.flows.FlowCopy
import tv.garverio.feature.connect.R as ConnectR
import tv.garverio.feature.manage.R as ManageR
import tv.garverio.feature.setup.R as SetupR

/**
 * Serves [FlowCopy] from the app's string resources, in the app language.
 *
 * Formatting runs through [MessageFormat] rather than [String.format], so named
 * placeholders and plural rules are the platform's.
 */
class ResourceFlowCopy(context: Context) : FlowCopy {
    /**
     * Holding the application context rather than the one passed in means this object never keeps
     * a shorter-lived context, such as an activity, reachable; AppLanguage.wrap is applied to it
     * again on each call.
     */
    private val app = context.applicationContext

    /**
     * The pattern and the formatting locale both come from the one wrapped context, so the string
     * is formatted in the language it was looked up in.
     */
    override fun text(key: CopyKey, args: Map<String, Any?>): String =
        format(AppLanguage.wrap(app), idOf(key), args)

    /**
     * Only month names follow the app locale here; SimpleDateFormat still uses the device's
     * default time zone to turn epochMs into a day.
     */
    override fun date(epochMs: Long): String =
        SimpleDateFormat("d MMM yyyy", locale()).format(Date(epochMs))

    /**
     * Uses a 24-hour clock with no year, whatever the locale's own time convention.
     */
    override fun dateTime(epochMs: Long): String =
        SimpleDateFormat("d MMM, HH:mm", locale()).format(Date(epochMs))

    // The app language's locale, not the default one.
    private fun locale(): Locale = AppLanguage.wrap(app).resources.configuration.locales[0]

    /**
     * Both helpers are public and take a Context, so callers can format a resource without
     * building a ResourceFlowCopy.
     */
    companion object {
        /**
         * Resolves the raw pattern from the given context, so the string comes out in whatever
         * language that context carries.
         */
        fun format(context: Context, id: Int, args: Map<String, Any?>): String {
            val pattern = context.getString(id)
            // With empty args the pattern is returned exactly as stored, so MessageFormat's quote
            // and brace handling applies only when at least one argument is passed.
            if (args.isEmpty()) return pattern
            // Format with the locale the string resource was resolved in.
            val locale = context.resources.configuration.locales[0]
            // ICU MessageFormat fills named placeholders from the map and picks plural forms by
            // the locale. For example, "{n, plural, one {# TV} other {# TVs}}" with n = 2 gives "2
            // TVs".
            return MessageFormat(pattern, locale).format(args)
        }

        // Resource id for every CopyKey. The when is exhaustive, so a key added to
        // CopyKey without an entry here does not compile.
        fun idOf(key: CopyKey): Int = when (key) {
            // Each key's resource lives in one feature module's R class, so a key's entry must
            // name the module that actually defines the string.
            CopyKey.GATE_TITLE -> SetupR.string.gate_title
            CopyKey.GATE_SUBTITLE -> SetupR.string.gate_subtitle
            // These two subtitles come from the manage module, while the other gate keys come from
            // the setup module.
            CopyKey.GATE_SUBTITLE_RESET_KEY -> ManageR.string.gate_subtitle_reset_key
            CopyKey.GATE_SUBTITLE_DELETE_ALL -> ManageR.string.gate_subtitle_delete_all
            CopyKey.NOTIFY_PROGRESS -> SetupR.string.notify_progress
            CopyKey.NOTIFY_LOOK -> SetupR.string.notify_look
            // The connect module supplies the banner keys and the not-found, wrong-network,
            // identity-changed and not-supported keys through STOP_TV_NOT_SUPPORTED_PRIMARY.
            CopyKey.BANNER_FIRE -> ConnectR.string.banner_fire
            CopyKey.BANNER_TCL -> ConnectR.string.banner_tcl
            // The key name and the resource name differ here, since the resource carries a _usb
            // suffix.
            CopyKey.BANNER_MIBOX -> ConnectR.string.banner_mibox_usb
            CopyKey.STOP_TV_NOT_FOUND_TITLE -> ConnectR.string.stop_tv_not_found_title
            CopyKey.STOP_TV_NOT_FOUND_BODY -> ConnectR.string.stop_tv_not_found_body
            CopyKey.STOP_TV_NOT_FOUND_PRIMARY -> ConnectR.string.stop_tv_not_found_primary
            CopyKey.STOP_TV_NOT_FOUND_SECONDARY -> ConnectR.string.stop_tv_not_found_secondary
            CopyKey.STOP_WRONG_NETWORK_TITLE -> ConnectR.string.stop_wrong_network_title
            CopyKey.STOP_WRONG_NETWORK_BODY -> ConnectR.string.stop_wrong_network_body
            CopyKey.STOP_WRONG_NETWORK_PRIMARY -> ConnectR.string.stop_wrong_network_primary
            CopyKey.STOP_WRONG_NETWORK_SECONDARY -> ConnectR.string.stop_wrong_network_secondary
            // The wifi-off body shares the wrong-network resource prefix. Renaming either side
            // means keeping this mapping in step with it.
            CopyKey.STOP_WIFI_OFF_BODY -> ConnectR.string.stop_wrong_network_off_body
            CopyKey.STOP_IDENTITY_CHANGED_TITLE -> ConnectR.string.stop_identity_changed_title
            CopyKey.STOP_IDENTITY_CHANGED_BODY -> ConnectR.string.stop_identity_changed_body
            CopyKey.STOP_IDENTITY_CHANGED_PRIMARY -> ConnectR.string.stop_identity_changed_primary
            CopyKey.STOP_TV_NOT_SUPPORTED_TITLE -> ConnectR.string.stop_tv_not_supported_title
            CopyKey.STOP_TV_NOT_SUPPORTED_BODY -> ConnectR.string.stop_tv_not_supported_body
            CopyKey.STOP_TV_NOT_SUPPORTED_PRIMARY -> ConnectR.string.stop_tv_not_supported_primary
            // The remaining keys all resolve from the setup module.
            CopyKey.STOP_HOME_SETUPWRAITH_TITLE -> SetupR.string.stop_home_setupwraith_title
            CopyKey.STOP_HOME_SETUPWRAITH_BODY -> SetupR.string.stop_home_setupwraith_body
            CopyKey.STOP_HOME_SETUPWRAITH_PRIMARY -> SetupR.string.stop_home_setupwraith_primary
            CopyKey.STOP_HOME_SETUPWRAITH_SECONDARY -> SetupR.string.stop_home_setupwraith_secondary
            CopyKey.STOP_HOME_SETUPWRAITH_WIFI_BODY -> SetupR.string.stop_home_setupwraith_wifi_body
            CopyKey.STOP_HOME_SETUPWRAITH_WIFI_PRIMARY -> SetupR.string.stop_home_setupwraith_wifi_primary
            CopyKey.STOP_HOME_SETUPWRAITH_WIFI_UNKNOWN_BODY -> SetupR.string.stop_home_setupwraith_wifi_unknown_body
            CopyKey.STOP_HOME_OTHER_LAUNCHER_TITLE -> SetupR.string.stop_home_other_launcher_title
            CopyKey.STOP_HOME_OTHER_LAUNCHER_BODY -> SetupR.string.stop_home_other_launcher_body
            CopyKey.STOP_HOME_OTHER_LAUNCHER_PRIMARY -> SetupR.string.stop_home_other_launcher_primary
            CopyKey.STOP_HOME_OTHER_LAUNCHER_SECONDARY -> SetupR.string.stop_home_other_launcher_secondary
            CopyKey.STOP_HOME_UNKNOWN_TITLE -> SetupR.string.stop_home_unknown_title
            CopyKey.STOP_HOME_UNKNOWN_BODY -> SetupR.string.stop_home_unknown_body
            CopyKey.STOP_HOME_UNKNOWN_PRIMARY -> SetupR.string.stop_home_unknown_primary
            CopyKey.STOP_HOME_UNKNOWN_SECONDARY -> SetupR.string.stop_home_unknown_secondary
            CopyKey.STOP_HOME_USER_SAID_NO_TITLE -> SetupR.string.stop_home_user_said_no_title
            CopyKey.STOP_HOME_USER_SAID_NO_BODY -> SetupR.string.stop_home_user_said_no_body
            CopyKey.STOP_HOME_USER_SAID_NO_PRIMARY -> SetupR.string.stop_home_user_said_no_primary
            CopyKey.STOP_HOME_USER_SAID_NO_SECONDARY -> SetupR.string.stop_home_user_said_no_secondary
            CopyKey.STOP_HOME_TIMED_OUT_TITLE -> SetupR.string.stop_home_timed_out_title
            CopyKey.STOP_HOME_TIMED_OUT_BODY -> SetupR.string.stop_home_timed_out_body
            CopyKey.STOP_HOME_TIMED_OUT_PRIMARY -> SetupR.string.stop_home_timed_out_primary
            CopyKey.STOP_HOME_TIMED_OUT_SECONDARY -> SetupR.string.stop_home_timed_out_secondary
            CopyKey.STOP_CONNECTION_LOST_TITLE -> SetupR.string.stop_connection_lost_title
            CopyKey.STOP_CONNECTION_LOST_BODY -> SetupR.string.stop_connection_lost_body
            CopyKey.STOP_CONNECTION_LOST_PRIMARY -> SetupR.string.stop_connection_lost_primary
            CopyKey.STOP_CONNECTION_LOST_SECONDARY -> SetupR.string.stop_connection_lost_secondary
            CopyKey.STOP_CONNECTION_LOST_TERTIARY -> SetupR.string.stop_connection_lost_tertiary
            CopyKey.STOP_STEP_FAILED_TITLE -> SetupR.string.stop_step_failed_title
            CopyKey.STOP_STEP_FAILED_BODY -> SetupR.string.stop_step_failed_body
            CopyKey.STOP_RESUME_TITLE -> SetupR.string.stop_resume_title
            CopyKey.STOP_RESUME_BODY -> SetupR.string.stop_resume_body
            // This body shares the stop_resume_home_ prefix with the put-back title and buttons
            // mapped further down, even though it belongs to the resume group.
            CopyKey.STOP_RESUME_HOME_BODY -> SetupR.string.stop_resume_home_body
            CopyKey.STOP_RESUME_PRIMARY -> SetupR.string.stop_resume_primary
            CopyKey.STOP_RESUME_SECONDARY -> SetupR.string.stop_resume_secondary
            CopyKey.STOP_RESUME_TERTIARY -> SetupR.string.stop_resume_tertiary
            CopyKey.STOP_RESUME_CHANGE_TITLE -> SetupR.string.stop_resume_change_title
            CopyKey.STOP_RESUME_CHANGE_BODY -> SetupR.string.stop_resume_change_body
            // The put-back keys read from the stop_resume_home_* resources, not from resources
            // named after put-back.
            CopyKey.STOP_HOME_PUT_BACK_TITLE -> SetupR.string.stop_resume_home_title
            CopyKey.STOP_HOME_PUT_BACK_PRIMARY -> SetupR.string.stop_resume_home_primary
            CopyKey.STOP_HOME_PUT_BACK_SECONDARY -> SetupR.string.stop_resume_home_secondary
            CopyKey.STOP_RECONNECT_HOME_BODY -> SetupR.string.stop_reconnect_home_body
            CopyKey.STOP_INSTALL_FAILED_TITLE -> SetupR.string.stop_install_failed_title
            // The body maps to the generic resource variant, while its title and primary button
            // use the plain names.
            CopyKey.STOP_INSTALL_FAILED_BODY -> SetupR.string.stop_install_failed_generic_body
            CopyKey.STOP_INSTALL_FAILED_PRIMARY -> SetupR.string.stop_install_failed_primary
            CopyKey.STOP_UNDONE_TITLE -> SetupR.string.stop_undone_title
            CopyKey.STOP_UNDONE_BODY -> SetupR.string.stop_undone_body
            CopyKey.STOP_UNDONE_PRIMARY -> SetupR.string.stop_undone_primary
            CopyKey.STOP_PROBE_FAILED_TITLE -> SetupR.string.stop_probe_failed_title
            CopyKey.STOP_PROBE_FAILED_BODY -> SetupR.string.stop_probe_failed_body
            CopyKey.STOP_PROBE_FAILED_PRIMARY -> SetupR.string.stop_probe_failed_primary
            CopyKey.STOP_PROBE_FAILED_SECONDARY -> SetupR.string.stop_probe_failed_secondary
            CopyKey.STOP_NOT_BACK_TITLE -> SetupR.string.stop_not_back_title
            CopyKey.STOP_NOT_BACK_BODY -> SetupR.string.stop_not_back_body
            CopyKey.STOP_NOT_BACK_PRIMARY -> SetupR.string.stop_not_back_primary
            CopyKey.STOP_NOT_BACK_SECONDARY -> SetupR.string.stop_not_back_secondary
        }
    }
}
