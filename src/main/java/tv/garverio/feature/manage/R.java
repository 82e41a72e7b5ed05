package tv.garverio.feature.manage;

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

        public static int action_undo = 2131492869;

        public static int appsettings_about = 2131492910;

        public static int appsettings_check_updates = 2131492911;

        public static int appsettings_checking = 2131492912;

        public static int appsettings_delete_all = 2131492913;

        public static int appsettings_delete_all_busy = 2131492914;

        public static int appsettings_delete_all_confirm = 2131492915;

        public static int appsettings_delete_all_note = 2131492916;

        public static int appsettings_delete_all_title = 2131492917;

        public static int appsettings_haptics = 2131492918;

        public static int appsettings_haptics_note = 2131492919;

        public static int appsettings_key_label = 2131492920;

        public static int appsettings_key_strongbox = 2131492921;

        public static int appsettings_key_tee = 2131492922;

        public static int appsettings_key_wrapped = 2131492923;

        public static int appsettings_large_text = 2131492924;

        public static int appsettings_large_text_note = 2131492925;

        public static int appsettings_launcher_pin_label = 2131492926;

        public static int appsettings_launcher_pin_line = 2131492927;

        public static int appsettings_licence_apache = 2131492928;

        public static int appsettings_licence_app = 2131492929;

        public static int appsettings_licence_bouncycastle = 2131492930;

        public static int appsettings_licence_font = 2131492931;

        public static int appsettings_licences = 2131492932;

        public static int appsettings_privacy = 2131492933;

        public static int appsettings_privacy_text = 2131492934;

        public static int appsettings_privacy_text_offline = 2131492935;

        public static int appsettings_report = 2131492936;

        public static int appsettings_report_note = 2131492937;

        public static int appsettings_reset_key = 2131492938;

        public static int appsettings_reset_key_confirm = 2131492939;

        public static int appsettings_reset_key_note = 2131492940;

        public static int appsettings_reset_key_title = 2131492941;

        public static int appsettings_title = 2131492942;

        public static int appsettings_up_to_date = 2131492943;

        public static int appsettings_update_available = 2131492944;

        public static int appsettings_update_error = 2131492945;

        public static int appsettings_update_open = 2131492946;

        public static int appsettings_version = 2131492947;

        public static int confirm_keep_going = 2131492984;

        public static int confirm_stop_body = 2131492985;

        public static int confirm_stop_button = 2131492986;

        public static int confirm_stop_here_body = 2131492987;

        public static int confirm_stop_here_button = 2131492988;

        public static int confirm_stop_here_title = 2131492989;

        public static int confirm_stop_title = 2131492990;

        public static int confirm_undo_body = 2131492991;

        public static int confirm_undo_button = 2131492992;

        public static int confirm_undo_title = 2131492993;

        public static int debugstep_body = 2131493399;

        public static int debugstep_connecting = 2131493400;

        public static int debugstep_note = 2131493401;

        public static int debugstep_title = 2131493402;

        public static int debugstep_waiting = 2131493403;

        public static int gate_failed = 2131493527;

        public static int gate_negative = 2131493528;

        public static int gate_subtitle = 2131493529;

        public static int gate_subtitle_delete_all = 2131493530;

        public static int gate_subtitle_reset_key = 2131493531;

        public static int gate_title = 2131493532;

        public static int leftovers_checking = 2131493592;

        public static int leftovers_done = 2131493593;

        public static int leftovers_error = 2131493594;

        public static int leftovers_found = 2131493595;

        public static int leftovers_none = 2131493596;

        public static int leftovers_not_now = 2131493597;

        public static int leftovers_notice = 2131493598;

        public static int leftovers_notice_action = 2131493599;

        public static int leftovers_switch_off = 2131493600;

        public static int leftovers_title = 2131493601;

        public static int manage_add_tv = 2131493668;

        public static int manage_checked = 2131493669;

        public static int manage_clean_again = 2131493670;

        public static int manage_help_add_tv = 2131493671;

        public static int manage_help_add_tv_banner = 2131493672;

        public static int manage_level_custom = 2131493673;

        public static int manage_level_custom_note = 2131493674;

        public static int manage_level_simple = 2131493675;

        public static int manage_level_simple_note = 2131493676;

        public static int manage_offline_banner = 2131493677;

        public static int manage_reconnect = 2131493678;

        public static int manage_reconnecting = 2131493679;

        public static int manage_row_cards = 2131493680;

        public static int manage_row_cards_none = 2131493681;

        public static int manage_row_home = 2131493682;

        public static int manage_row_home_own = 2131493683;

        public static int manage_row_leftovers = 2131493684;

        public static int manage_row_leftovers_sub = 2131493685;

        public static int manage_row_restore = 2131493686;

        public static int manage_row_restore_sub = 2131493687;

        public static int manage_row_switched_off = 2131493688;

        public static int manage_row_switched_off_sub = 2131493689;

        public static int manage_row_tvsettings = 2131493690;

        public static int manage_settings_cd = 2131493691;

        public static int manage_state_clean = 2131493692;

        public static int manage_state_original = 2131493693;

        public static int manage_thumbnail_cd = 2131493694;

        public static int manage_title = 2131493695;

        public static int manage_tv_card_cd = 2131493696;

        public static int manage_tv_title = 2131493697;

        public static int manage_tv_title_noroom = 2131493698;

        public static int openwrite_body = 2131493760;

        public static int openwrite_body_lost = 2131493761;

        public static int openwrite_body_setup = 2131493762;

        public static int openwrite_busy = 2131493763;

        public static int openwrite_carry_on = 2131493764;

        public static int openwrite_later = 2131493765;

        public static int openwrite_not_taken = 2131493766;

        public static int openwrite_open_setup = 2131493767;

        public static int openwrite_report = 2131493768;

        public static int openwrite_stop = 2131493769;

        public static int openwrite_title = 2131493770;

        public static int openwrite_undo = 2131493771;

        public static int report_copy_open = 2131493796;

        public static int report_in_link_hint = 2131493797;

        public static int report_loading = 2131493798;

        public static int report_open = 2131493799;

        public static int report_paste_hint = 2131493800;

        public static int report_preview_label = 2131493801;

        public static int report_problem_body = 2131493802;

        public static int report_problem_title = 2131493803;

        public static int report_public = 2131493804;

        public static int report_share = 2131493805;

        public static int report_too_long = 2131493806;

        public static int report_tv_body = 2131493807;

        public static int report_tv_title = 2131493808;

        public static int report_unavailable = 2131493809;

        public static int switchedoff_empty = 2131493964;

        public static int switchedoff_empty_sub = 2131493965;

        public static int switchedoff_group_ads = 2131493966;

        public static int switchedoff_group_brand = 2131493967;

        public static int switchedoff_group_needed = 2131493968;

        public static int switchedoff_group_nobody = 2131493969;

        public static int switchedoff_group_other = 2131493970;

        public static int switchedoff_group_shop = 2131493971;

        public static int switchedoff_group_tracking = 2131493972;

        public static int switchedoff_intro = 2131493973;

        public static int switchedoff_put_back = 2131493974;

        public static int switchedoff_put_back_cd = 2131493975;

        public static int switchedoff_snackbar = 2131493976;

        public static int switchedoff_title = 2131493977;

        public static int tvsettings_address = 2131493991;

        public static int tvsettings_forget = 2131493992;

        public static int tvsettings_forget_busy = 2131493993;

        public static int tvsettings_forget_confirm = 2131493994;

        public static int tvsettings_forget_explain = 2131493995;

        public static int tvsettings_forget_title = 2131493996;

        public static int tvsettings_last_seen = 2131493997;

        public static int tvsettings_level_custom = 2131493998;

        public static int tvsettings_level_label = 2131493999;

        public static int tvsettings_level_note = 2131494000;

        public static int tvsettings_level_simple = 2131494001;

        public static int tvsettings_name_label = 2131494002;

        public static int tvsettings_name_room = 2131494003;

        public static int tvsettings_open_on_tv = 2131494004;

        public static int tvsettings_room_label = 2131494005;

        public static int tvsettings_title = 2131494006;
    }
}
