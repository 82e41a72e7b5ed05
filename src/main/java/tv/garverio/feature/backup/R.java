package tv.garverio.feature.backup;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int action_back = 2131492865;

        public static int action_cancel = 2131492866;

        public static int action_done = 2131492867;

        public static int action_ok = 2131492868;

        public static int gate_failed = 2131493527;

        public static int gate_negative = 2131493528;

        public static int gate_subtitle = 2131493529;

        public static int gate_title = 2131493532;

        public static int restore_clean_again = 2131493826;

        public static int restore_confirm_body = 2131493827;

        public static int restore_confirm_button = 2131493828;

        public static int restore_confirm_title = 2131493829;

        public static int restore_current = 2131493830;

        public static int restore_done_body = 2131493831;

        public static int restore_done_title = 2131493832;

        public static int restore_export_failed = 2131493833;

        public static int restore_export_saved = 2131493834;

        public static int restore_factory_body = 2131493835;

        public static int restore_factory_button = 2131493836;

        public static int restore_factory_done = 2131493837;

        public static int restore_factory_title = 2131493838;

        public static int restore_factory_working = 2131493839;

        public static int restore_launcher_keep = 2131493840;

        public static int restore_launcher_remove = 2131493841;

        public static int restore_launcher_remove_note = 2131493842;

        public static int restore_launcher_title = 2131493843;

        public static int restore_none = 2131493844;

        public static int restore_preview_button = 2131493845;

        public static int restore_preview_home = 2131493846;

        public static int restore_preview_keyboard = 2131493847;

        public static int restore_preview_screensaver = 2131493848;

        public static int restore_preview_things = 2131493849;

        public static int restore_preview_title = 2131493850;

        public static int restore_preview_wizard = 2131493851;

        public static int restore_read_failed = 2131493852;

        public static int restore_row_factory = 2131493853;

        public static int restore_row_factory_sub = 2131493854;

        public static int restore_row_save = 2131493855;

        public static int restore_row_save_sub = 2131493856;

        public static int restore_row_undo = 2131493857;

        public static int restore_row_undo_sub = 2131493858;

        public static int restore_title = 2131493859;

        public static int restore_working_home = 2131493860;

        public static int restore_working_things = 2131493861;

        public static int restore_working_title = 2131493862;

        public static int restore_working_wizard = 2131493863;
    }
}
