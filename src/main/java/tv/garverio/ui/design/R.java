package tv.garverio.ui.design;

/**
 * Resource ids of the shared design-system resources.
 */
public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int cyt_action_keep = 0x7f0c00a5;
        public static int cyt_action_switch_off = 0x7f0c00a6;
        public static int cyt_ai_greeting = 0x7f0c00bd;
        public static int cyt_back = 0x7f0c011e;
        public static int cyt_close = 0x7f0c011f;
        public static int cyt_close_group = 0x7f0c0120;
        public static int cyt_copy_as_commands = 0x7f0c0134;
        public static int cyt_count_of = 0x7f0c0135;
        public static int cyt_countdown_10 = 0x7f0c0136;
        public static int cyt_countdown_30 = 0x7f0c0137;
        public static int cyt_countdown_60 = 0x7f0c0138;
        public static int cyt_countdown_left = 0x7f0c0139;
        public static int cyt_dock_action_down = 0x7f0c014c;
        public static int cyt_dock_action_remove = 0x7f0c014d;
        public static int cyt_dock_action_to_dock = 0x7f0c014e;
        public static int cyt_dock_action_to_row = 0x7f0c014f;
        public static int cyt_dock_action_up = 0x7f0c0150;
        public static int cyt_dock_add_dock_cd = 0x7f0c0151;
        public static int cyt_dock_add_row = 0x7f0c0152;
        public static int cyt_dock_add_row_cd = 0x7f0c0153;
        public static int cyt_dock_all_full = 0x7f0c0154;
        public static int cyt_dock_full = 0x7f0c0155;
        public static int cyt_dock_gaps = 0x7f0c0156;
        public static int cyt_dock_item_dock_cd = 0x7f0c0157;
        public static int cyt_dock_item_out_cd = 0x7f0c0158;
        public static int cyt_dock_item_row_cd = 0x7f0c0159;
        public static int cyt_dock_others = 0x7f0c015a;
        public static int cyt_dock_remove_cd = 0x7f0c015b;
        public static int cyt_dock_remove_row = 0x7f0c015c;
        public static int cyt_dock_remove_row_cd = 0x7f0c015d;
        public static int cyt_dock_row_dock = 0x7f0c015e;
        public static int cyt_dock_row_empty = 0x7f0c015f;
        public static int cyt_dock_row_full = 0x7f0c0160;
        public static int cyt_dock_row_n = 0x7f0c0161;
        public static int cyt_dock_row_removed = 0x7f0c0162;
        public static int cyt_group_count = 0x7f0c0163;
        public static int cyt_help = 0x7f0c0166;
        public static int cyt_live_from_tv = 0x7f0c01b0;
        public static int cyt_mirror_allow_always = 0x7f0c01b1;
        public static int cyt_mirror_allow_body = 0x7f0c01b2;
        public static int cyt_mirror_allow_title = 0x7f0c01b3;
        public static int cyt_mirror_cancel = 0x7f0c01b4;
        public static int cyt_mirror_card_body = 0x7f0c01b5;
        public static int cyt_mirror_card_key = 0x7f0c01b6;
        public static int cyt_mirror_card_later = 0x7f0c01b7;
        public static int cyt_mirror_card_title = 0x7f0c01b8;
        public static int cyt_mirror_keep_hidden = 0x7f0c01b9;
        public static int cyt_mirror_ok = 0x7f0c01ba;
        public static int cyt_mirror_show_card = 0x7f0c01bb;
        public static int cyt_obscured_hint = 0x7f0c01db;
        public static int cyt_percent = 0x7f0c01dc;
        public static int cyt_pill_kept = 0x7f0c01dd;
        public static int cyt_pill_off = 0x7f0c01de;
        public static int cyt_state_doing = 0x7f0c01f8;
        public static int cyt_state_done = 0x7f0c01f9;
        public static int cyt_state_skipped = 0x7f0c01fa;
        public static int cyt_state_upcoming = 0x7f0c01fb;
        public static int cyt_status_connected = 0x7f0c01fc;
        public static int cyt_status_debugging_off = 0x7f0c01fd;
        public static int cyt_status_offline = 0x7f0c01fe;
        public static int cyt_status_waiting = 0x7f0c01ff;
        public static int cyt_status_working = 0x7f0c0200;
        public static int cyt_step_counter = 0x7f0c0201;
        public static int cyt_step_counter_extra = 0x7f0c0202;
        public static int cyt_undo = 0x7f0c0215;
        public static int cyt_why = 0x7f0c0216;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int cyt_ic_launcher_background = 0x7f040007;
        public static int cyt_ic_launcher_foreground = 0x7f040008;
        public static int cyt_ic_launcher_monochrome = 0x7f040009;
        public static int cyt_ic_notification = 0x7f04000a;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int cyt_ic_launcher = 0x7f090002;
        public static int cyt_ic_launcher_round = 0x7f090003;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int cyt_earlier_steps = 0x7f0a0000;
        public static int cyt_show_more = 0x7f0a0001;
    }

    public static final class raw {
        private raw() {
        }

        public static int cyt_outfit_ofl = 0x7f0b0000;
    }

    public static final class font {
        private font() {
        }

        public static int cyt_outfit = 0x7f050000;
    }
}
