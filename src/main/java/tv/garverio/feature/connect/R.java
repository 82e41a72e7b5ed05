package tv.garverio.feature.connect;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int action_back = 2131492865;

        public static int action_cancel = 2131492866;

        public static int action_ok = 2131492868;

        public static int address_body = 2131492887;

        public static int address_connect = 2131492888;

        public static int address_error = 2131492889;

        public static int address_field_label = 2131492890;

        public static int address_title = 2131492891;

        public static int allow_art_cd = 2131492892;

        public static int allow_body = 2131492893;

        public static int allow_body_emphasis_always = 2131492894;

        public static int allow_body_emphasis_ok = 2131492895;

        public static int allow_code_caption = 2131492896;

        public static int allow_code_label = 2131492897;

        public static int allow_dont_see = 2131492898;

        public static int allow_still_waiting = 2131492899;

        public static int allow_title = 2131492900;

        public static int allow_trusted = 2131492901;

        public static int allow_waiting = 2131492902;

        public static int banner_fire = 2131492948;

        public static int banner_mibox_usb = 2131492949;

        public static int banner_tcl = 2131492950;

        public static int connected_cd = 2131492994;

        public static int connected_title = 2131492995;

        public static int door_body = 2131493439;

        public static int door_brand_amazon = 2131493440;

        public static int door_brand_google = 2131493441;

        public static int door_brand_hisense = 2131493442;

        public static int door_brand_other = 2131493443;

        public static int door_brand_philips = 2131493444;

        public static int door_brand_prompt = 2131493445;

        public static int door_brand_sony = 2131493446;

        public static int door_brand_tcl = 2131493447;

        public static int door_brand_xiaomi = 2131493448;

        public static int door_change_model = 2131493449;

        public static int door_change_model_generic = 2131493450;

        public static int door_connecting = 2131493451;

        public static int door_menu_names_vary = 2131493452;

        public static int door_next = 2131493453;

        public static int door_not_this_tv = 2131493454;

        public static int door_same_wifi = 2131493455;

        public static int door_step_cd = 2131493456;

        public static int door_still_waiting = 2131493457;

        public static int door_still_waiting_show_me = 2131493458;

        public static int door_title = 2131493459;

        public static int door_unknown_note = 2131493460;

        public static int door_waiting = 2131493461;

        public static int family_atv_extra_shield = 2131493463;

        public static int family_atv_step1 = 2131493464;

        public static int family_atv_step2 = 2131493465;

        public static int family_atv_step3 = 2131493466;

        public static int family_fire_step1 = 2131493467;

        public static int family_fire_step2 = 2131493468;

        public static int family_fire_step3 = 2131493469;

        public static int family_gtv_step1 = 2131493470;

        public static int family_gtv_step2 = 2131493471;

        public static int family_gtv_step3 = 2131493472;

        public static int family_tcl_step1 = 2131493473;

        public static int family_tcl_step2 = 2131493474;

        public static int family_tcl_step3 = 2131493475;

        public static int family_unknown_step1 = 2131493476;

        public static int family_unknown_step2 = 2131493477;

        public static int family_unknown_step3 = 2131493478;

        public static int identity_body = 2131493575;

        public static int identity_detail = 2131493576;

        public static int identity_no = 2131493577;

        public static int identity_question = 2131493578;

        public static int identity_screenshot_cd = 2131493579;

        public static int identity_yes = 2131493580;

        public static int notseen_ask_again = 2131493752;

        public static int notseen_asking = 2131493753;

        public static int notseen_cancelled = 2131493754;

        public static int notseen_greyed = 2131493755;

        public static int notseen_hidden = 2131493756;

        public static int notseen_restart = 2131493757;

        public static int notseen_restarted = 2131493758;

        public static int notseen_title = 2131493759;

        public static int pairing_body = 2131493772;

        public static int pairing_show_steps = 2131493773;

        public static int pairing_steps_cmd_connect = 2131493774;

        public static int pairing_steps_cmd_pair = 2131493775;

        public static int pairing_steps_cmd_tcpip = 2131493776;

        public static int pairing_steps_intro = 2131493777;

        public static int pairing_steps_note = 2131493778;

        public static int pairing_steps_title = 2131493779;

        public static int pairing_title = 2131493780;

        public static int picker_body = 2131493781;

        public static int picker_footer = 2131493782;

        public static int picker_name_with_suffix = 2131493783;

        public static int picker_platform_android_tv = 2131493784;

        public static int picker_platform_fire_tv = 2131493785;

        public static int picker_platform_google_tv = 2131493786;

        public static int picker_primary = 2131493787;

        public static int picker_row = 2131493788;

        public static int picker_row_noroom = 2131493789;

        public static int picker_tertiary = 2131493790;

        public static int picker_title = 2131493791;

        public static int stop_identity_changed_body = 2131493904;

        public static int stop_identity_changed_primary = 2131493905;

        public static int stop_identity_changed_secondary = 2131493906;

        public static int stop_identity_changed_title = 2131493907;

        public static int stop_tv_not_found_body = 2131493939;

        public static int stop_tv_not_found_help_ethernet = 2131493940;

        public static int stop_tv_not_found_help_isolation = 2131493941;

        public static int stop_tv_not_found_help_mesh = 2131493942;

        public static int stop_tv_not_found_help_title = 2131493943;

        public static int stop_tv_not_found_primary = 2131493944;

        public static int stop_tv_not_found_secondary = 2131493945;

        public static int stop_tv_not_found_tertiary = 2131493946;

        public static int stop_tv_not_found_title = 2131493947;

        public static int stop_tv_not_supported_body = 2131493948;

        public static int stop_tv_not_supported_primary = 2131493949;

        public static int stop_tv_not_supported_title = 2131493950;

        public static int stop_wrong_network_body = 2131493957;

        public static int stop_wrong_network_off_body = 2131493958;

        public static int stop_wrong_network_off_title = 2131493959;

        public static int stop_wrong_network_primary = 2131493960;

        public static int stop_wrong_network_secondary = 2131493961;

        public static int stop_wrong_network_title = 2131493962;

        public static int welcome_body = 2131494007;

        public static int welcome_found_many = 2131494008;

        public static int welcome_found_one = 2131494009;

        public static int welcome_found_one_noroom = 2131494010;

        public static int welcome_hero_cd = 2131494011;

        public static int welcome_looking = 2131494012;

        public static int welcome_none_yet = 2131494013;

        public static int welcome_overline = 2131494014;

        public static int welcome_returning = 2131494015;

        public static int welcome_start = 2131494016;

        public static int welcome_title = 2131494017;
    }
}
