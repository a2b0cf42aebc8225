package de.dortevo.university.mobile.languageapplication;

public final class R {
    private R() {}

    public static final class anim {
        public static int bell_ring=0x7f01000c;
        public static int fade_in=0x7f01001f;
        public static int fade_out=0x7f010020;
        public static int ic_sync_rotate=0x7f010022;
        public static int zoom_in=0x7f010032;
        public static int zoom_in_border=0x7f010033;
        public static int zoom_out=0x7f010034;
        public static int zoom_out_border=0x7f010035;

        private anim() {}
    }
    public static final class array {
        public static int pie_chart_colors_cleanup=0x7f030003;
        public static int pie_chart_colors_retry_lrs_progress_failed=0x7f030004;

        private array() {}
    }
    public static final class attr {
        public static int header_something=0x7f04026b;
        public static int header_type=0x7f04026c;
        public static int rb_color=0x7f040449;
        public static int rb_duration=0x7f04044a;
        public static int rb_radius=0x7f04044b;
        public static int rb_rippleAmount=0x7f04044c;
        public static int rb_scale=0x7f04044d;
        public static int rb_strokeWidth=0x7f04044e;
        public static int rb_type=0x7f04044f;

        private attr() {}
    }
    public static final class bool {
        public static int isLandscape=0x7f050009;
        public static int isMobile=0x7f05000a;
        public static int isTablet=0x7f05000b;
        public static int is_right_to_left=0x7f05000c;

        private bool() {}
    }
    public static final class color {
        public static int ak_activity_pip=0x7f06001b;
        public static int ak_activity_transparent_background=0x7f06001c;
        public static int ak_blue_color_control_highlight=0x7f06001d;
        public static int ak_blue_unicef=0x7f06001e;
        public static int ak_bright_blue=0x7f06001f;
        public static int ak_bright_blue_light=0x7f060020;
        public static int ak_bright_darker_yellow=0x7f060021;
        public static int ak_bright_yellow=0x7f060022;
        public static int ak_button_selected_yellow=0x7f060023;
        public static int ak_dark_blue=0x7f060024;
        public static int ak_dark_gray=0x7f060025;
        public static int ak_dark_green=0x7f060026;
        public static int ak_dark_red=0x7f060027;
        public static int ak_disabled_background_color=0x7f060028;
        public static int ak_disabled_font_color=0x7f060029;
        public static int ak_error_red=0x7f06002a;
        public static int ak_error_red_transparent=0x7f06002b;
        public static int ak_font_color=0x7f06002c;
        public static int ak_font_faded=0x7f06002d;
        public static int ak_gray_50_100=0x7f06002e;
        public static int ak_light_gray=0x7f06002f;
        public static int ak_light_green=0x7f060030;
        public static int ak_light_tan=0x7f060031;
        public static int ak_light_yellow=0x7f060032;
        public static int ak_lighten_blue_color=0x7f060033;
        public static int ak_lighten_blue_color_transparent=0x7f060034;
        public static int ak_lighter_gray=0x7f060035;
        public static int ak_list_item_selected_background=0x7f060036;
        public static int ak_medium_blue=0x7f060037;
        public static int ak_menu_background=0x7f060038;
        public static int ak_neutral_gray=0x7f060039;
        public static int ak_pink=0x7f06003a;
        public static int ak_primary_color=0x7f06003b;
        public static int ak_primary_disabled_color=0x7f06003c;
        public static int ak_primary_font_color=0x7f06003d;
        public static int ak_progress_color=0x7f06003e;
        public static int ak_progress_dark_green=0x7f06003f;
        public static int ak_progress_dark_orange=0x7f060040;
        public static int ak_progress_light_green=0x7f060041;
        public static int ak_progress_light_orange=0x7f060042;
        public static int ak_progress_opaque_color=0x7f060043;
        public static int ak_progress_red=0x7f060044;
        public static int ak_progress_yellow=0x7f060045;
        public static int ak_pure_black=0x7f060046;
        public static int ak_secondary_color=0x7f060047;
        public static int ak_secondary_font_color=0x7f060048;
        public static int ak_sky_1=0x7f060049;
        public static int ak_sky_2=0x7f06004a;
        public static int ak_sky_3=0x7f06004b;
        public static int ak_sky_4=0x7f06004c;
        public static int ak_sky_5=0x7f06004d;
        public static int ak_sky_6=0x7f06004e;
        public static int ak_snackbar_apply_background_color=0x7f06004f;
        public static int ak_snackbar_apply_font_color=0x7f060050;
        public static int ak_snackbar_error_background_color=0x7f060051;
        public static int ak_snackbar_error_font_color=0x7f060052;
        public static int ak_snackbar_imply_background_color=0x7f060053;
        public static int ak_snackbar_imply_font_color=0x7f060054;
        public static int ak_snackbar_info_background_color=0x7f060055;
        public static int ak_snackbar_info_celebration_background_color=0x7f060056;
        public static int ak_snackbar_info_celebration_font_color=0x7f060057;
        public static int ak_snackbar_info_font_color=0x7f060058;
        public static int ak_snackbar_success_background_color=0x7f060059;
        public static int ak_snackbar_success_font_color=0x7f06005a;
        public static int ak_snackbar_warning_background_color=0x7f06005b;
        public static int ak_snackbar_warning_font_color=0x7f06005c;
        public static int ak_spot_ping_ok=0x7f06005d;
        public static int ak_spot_ping_warning=0x7f06005e;
        public static int ak_success_green=0x7f06005f;
        public static int ak_text_header1_font_color=0x7f060060;
        public static int ak_text_header2_font_color=0x7f060061;
        public static int ak_text_header2_font_color_dark=0x7f060062;
        public static int ak_text_header2_font_color_light=0x7f060063;
        public static int ak_text_header6_font_color=0x7f060064;
        public static int ak_text_paragraph_font_color=0x7f060065;
        public static int ak_toolbar_background=0x7f060066;
        public static int ak_transparent=0x7f060067;
        public static int ak_user_batch_beige=0x7f060068;
        public static int ak_user_batch_dark_orange=0x7f060069;
        public static int ak_user_batch_dark_red=0x7f06006a;
        public static int ak_user_batch_finished_green=0x7f06006b;
        public static int ak_user_batch_light_blue=0x7f06006c;
        public static int ak_user_batch_light_brown=0x7f06006d;
        public static int ak_user_batch_light_orange=0x7f06006e;
        public static int ak_user_batch_lila_light=0x7f06006f;
        public static int ak_user_batch_line_gray=0x7f060070;
        public static int ak_user_batch_progress_green=0x7f060071;
        public static int ak_user_batch_progress_light_yellow=0x7f060072;
        public static int ak_user_batch_progress_orange=0x7f060073;
        public static int ak_user_batch_progress_red=0x7f060074;
        public static int ak_user_batch_progress_yellow=0x7f060075;
        public static int ak_user_batch_purple=0x7f060076;
        public static int ak_warning_orange=0x7f060077;
        public static int ak_white=0x7f060078;
        public static int ak_white_color_control_highlight=0x7f060079;
        public static int ic_launcher_background=0x7f0600e5;
        public static int language_picker_text_color_selector=0x7f0600e8;
        public static int selector_switch_text_color_blue_grey=0x7f06038a;
        public static int selector_switch_thumb_icon_tint=0x7f06038b;
        public static int selector_switch_thumb_tint=0x7f06038c;
        public static int selector_switch_track_deco_tint=0x7f06038d;
        public static int selector_switch_track_tint=0x7f06038e;
        public static int tab_icon_color=0x7f060396;

        private color() {}
    }

}
