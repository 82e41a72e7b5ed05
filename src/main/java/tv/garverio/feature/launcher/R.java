package tv.garverio.feature.launcher;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int action_back = 2131492865;

        public static int action_cancel = 2131492866;

        public static int action_done = 2131492867;

        public static int action_undo = 2131492869;

        public static int dock_body = 2131493406;

        public static int dock_title = 2131493407;

        public static int gate_failed = 2131493527;

        public static int gate_negative = 2131493528;

        public static int gate_subtitle = 2131493529;

        public static int gate_title = 2131493532;

        public static int home_applying = 2131493533;

        public static int home_drift_banner = 2131493534;

        public static int home_drift_restore = 2131493535;

        public static int home_fire_tv_name = 2131493536;

        public static int home_help_add_tv = 2131493537;

        public static int home_not_on_tv_boot_loop = 2131493538;

        public static int home_not_on_tv_casting = 2131493539;

        public static int home_not_on_tv_home_changed = 2131493540;

        public static int home_not_on_tv_lead = 2131493541;

        public static int home_not_on_tv_next_check = 2131493542;

        public static int home_not_on_tv_next_home_changed = 2131493543;

        public static int home_not_on_tv_next_list = 2131493544;

        public static int home_not_on_tv_next_setup = 2131493545;

        public static int home_not_on_tv_next_wifi = 2131493546;

        public static int home_not_on_tv_none = 2131493547;

        public static int home_not_on_tv_old_android = 2131493548;

        public static int home_not_on_tv_refuses = 2131493549;

        public static int home_not_on_tv_unknown_home = 2131493550;

        public static int home_not_on_tv_wizard_stays_on = 2131493551;

        public static int home_not_on_tv_wizard_wifi = 2131493552;

        public static int home_not_on_tv_wizard_wifi_unknown = 2131493553;

        public static int home_not_on_tv_wizard_wifi_unlisted = 2131493554;

        public static int home_row_dock = 2131493555;

        public static int home_row_dock_rows = 2131493556;

        public static int home_row_look = 2131493557;

        public static int home_row_stock = 2131493558;

        public static int home_row_stock_note = 2131493559;

        public static int home_row_update = 2131493560;

        public static int home_row_update_note = 2131493561;

        public static int home_run_setup_again = 2131493562;

        public static int home_snackbar_done = 2131493563;

        public static int home_stock_confirm = 2131493564;

        public static int home_stock_done = 2131493565;

        public static int home_stock_preview_body = 2131493566;

        public static int home_stock_preview_title = 2131493567;

        public static int home_stock_working = 2131493568;

        public static int home_title = 2131493569;

        public static int home_tv_changes_note = 2131493570;

        public static int home_update_confirm = 2131493571;

        public static int home_update_done = 2131493572;

        public static int home_update_preview_body = 2131493573;

        public static int home_update_preview_title = 2131493574;

        public static int theme_aurora = 2131493980;

        public static int theme_aurora_desc = 2131493981;

        public static int theme_card_cd = 2131493982;

        public static int theme_card_selected_cd = 2131493983;

        public static int theme_default = 2131493984;

        public static int theme_default_desc = 2131493985;

        public static int theme_six_columns = 2131493986;

        public static int theme_six_columns_desc = 2131493987;

        public static int theme_title = 2131493988;
    }
}
