/*
 * Provides int handles for string resources, with one compile-time constant per string name that
 * callers pass to resource lookups. It has no behaviour, no shared state and no required call
 * order. The values rise with the case-sensitive name order and skip numbers in two places, so
 * adjacent names are not always one apart.
 */
package com.alvevik.tuneannouncerlib;

/**
 * Only static final int fields are declared here. The compiler copies each value into any class
 * that reads it.
 */
public final class string {
    /**
     * The first string handle is 2131492864. From here the values step up by one until
     * character_counter_pattern at 2131492961.
     */
    public static final int abc_action_bar_home_description = 2131492864;
    public static final int abc_action_bar_up_description = 2131492865;
    public static final int abc_action_menu_overflow_description = 2131492866;
    public static final int abc_action_mode_done = 2131492867;
    public static final int abc_activity_chooser_view_see_all = 2131492868;
    public static final int abc_activitychooserview_choose_application = 2131492869;
    public static final int abc_capital_off = 2131492870;
    public static final int abc_capital_on = 2131492871;
    public static final int abc_font_family_body_1_material = 2131492872;
    public static final int abc_font_family_body_2_material = 2131492873;
    public static final int abc_font_family_button_material = 2131492874;
    public static final int abc_font_family_caption_material = 2131492875;
    public static final int abc_font_family_display_1_material = 2131492876;
    public static final int abc_font_family_display_2_material = 2131492877;
    public static final int abc_font_family_display_3_material = 2131492878;
    public static final int abc_font_family_display_4_material = 2131492879;
    public static final int abc_font_family_headline_material = 2131492880;
    public static final int abc_font_family_menu_material = 2131492881;
    public static final int abc_font_family_subhead_material = 2131492882;
    public static final int abc_font_family_title_material = 2131492883;
    public static final int abc_search_hint = 2131492884;
    public static final int abc_searchview_description_clear = 2131492885;
    public static final int abc_searchview_description_query = 2131492886;
    public static final int abc_searchview_description_search = 2131492887;
    public static final int abc_searchview_description_submit = 2131492888;
    public static final int abc_searchview_description_voice = 2131492889;
    public static final int abc_shareactionprovider_share_with = 2131492890;
    public static final int abc_shareactionprovider_share_with_application = 2131492891;
    public static final int abc_toolbar_collapse_description = 2131492892;
    public static final int add_button = 2131492893;
    /**
     * alter_volume_music_info and alter_volume_speech_info are 2131492894 and 2131492895. Names
     * that differ only partway through still take consecutive numbers in sorted order.
     */
    public static final int alter_volume_music_info = 2131492894;
    public static final int alter_volume_speech_info = 2131492895;
    public static final int announce_end = 2131492896;
    public static final int announce_start = 2131492897;
    public static final int app_info_1 = 2131492898;
    public static final int app_info_2 = 2131492899;
    public static final int app_info_3 = 2131492900;
    public static final int app_name = 2131492901;
    public static final int app_version = 2131492902;
    public static final int appbar_scrolling_view_behavior = 2131492903;
    public static final int bottom_sheet_behavior = 2131492904;
    public static final int cancel_button = 2131492905;
    public static final int cb_by = 2131492906;
    public static final int cb_download_network = 2131492907;
    public static final int cb_download_network_summary_off = 2131492908;
    public static final int cb_download_network_summary_on = 2131492909;
    public static final int cb_enable = 2131492910;
    public static final int cb_enable_brackets_ignore = 2131492911;
    public static final int cb_enable_brackets_ignore_summary_off = 2131492912;
    public static final int cb_enable_brackets_ignore_summary_on = 2131492913;
    public static final int cb_enable_notification = 2131492914;
    public static final int cb_enable_pop = 2131492915;
    public static final int cb_enable_pop_large = 2131492916;
    public static final int cb_enable_pop_large_summary_off = 2131492917;
    public static final int cb_enable_pop_large_summary_on = 2131492918;
    public static final int cb_enable_pop_prefer_peek = 2131492919;
    public static final int cb_enable_pop_show_peek = 2131492920;
    public static final int cb_enable_pop_show_toast = 2131492921;
    public static final int cb_enable_pop_twice = 2131492922;
    public static final int cb_enable_pop_twice_summary_off = 2131492923;
    public static final int cb_enable_pop_twice_summary_on = 2131492924;
    public static final int cb_force_english = 2131492925;
    public static final int cb_force_english_summary_off = 2131492926;
    public static final int cb_force_english_summary_on = 2131492927;
    public static final int cb_notification_enable = 2131492928;
    public static final int cb_notification_enable_summary_off = 2131492929;
    public static final int cb_notification_enable_summary_on = 2131492930;
    public static final int cb_now_playing = 2131492931;
    public static final int cb_scrobble_debug = 2131492932;
    public static final int cb_scrobble_debug_summary_off = 2131492933;
    public static final int cb_scrobble_debug_summary_on = 2131492934;
    public static final int cb_scrobble_default = 2131492935;
    public static final int cb_scrobble_droid = 2131492936;
    public static final int cb_scrobble_last_fm = 2131492937;
    public static final int cb_scrobble_simple_lfm = 2131492938;
    public static final int cb_scrobble_spotify = 2131492939;
    public static final int cb_speak_after_pause = 2131492940;
    public static final int cb_speak_after_pause_summary_off = 2131492941;
    public static final int cb_speak_after_pause_summary_on = 2131492942;
    public static final int cb_speak_at_end = 2131492943;
    public static final int cb_speak_at_end_summary_off = 2131492944;
    public static final int cb_speak_at_end_summary_on = 2131492945;
    public static final int cb_speak_at_start = 2131492946;
    public static final int cb_speak_at_start_summary_off = 2131492947;
    public static final int cb_speak_at_start_summary_on = 2131492948;
    public static final int cb_speak_pause = 2131492949;
    public static final int cb_speak_pause_summary_off = 2131492950;
    public static final int cb_speak_pause_summary_on = 2131492951;
    public static final int cb_speech_network = 2131492952;
    public static final int cb_speech_network_summary_off = 2131492953;
    public static final int cb_speech_network_summary_on = 2131492954;
    public static final int cb_speech_network_wifi = 2131492955;
    public static final int cb_speech_network_wifi_summary_off = 2131492956;
    public static final int cb_speech_network_wifi_summary_on = 2131492957;
    public static final int cb_toast_after_pause = 2131492958;
    public static final int cb_toast_after_pause_summary_off = 2131492959;
    public static final int cb_toast_after_pause_summary_on = 2131492960;
    public static final int character_counter_pattern = 2131492961;
    /**
     * confirm_reset is 2131492963, two more than character_counter_pattern's 2131492961. No
     * constant here holds 2131492962, so code must not derive one handle from another by adding an
     * offset across this point.
     */
    public static final int confirm_reset = 2131492963;
    public static final int delete_button = 2131492964;
    public static final int done_button = 2131492965;
    public static final int download_art = 2131492966;
    public static final int edit_button = 2131492967;
    /**
     * The class id has a field of the same name with the value 2131296345, while this one is
     * 2131492968. Choosing the class is what selects a string rather than a view id.
     */
    public static final int exception_description = 2131492968;
    public static final int exception_description_delete = 2131492969;
    public static final int exception_in_album = 2131492970;
    public static final int exception_in_artist = 2131492971;
    public static final int exception_in_track = 2131492972;
    public static final int exception_no_announce = 2131492973;
    public static final int exception_no_toast = 2131492974;
    public static final int exception_phrase = 2131492975;
    public static final int exception_phrase_hint = 2131492976;
    public static final int exception_title_add = 2131492977;
    public static final int exception_title_delete = 2131492978;
    public static final int exception_title_edit = 2131492979;
    public static final int exceptions_summary = 2131492980;
    public static final int ignore_text_info = 2131492981;
    public static final int menu_delete = 2131492982;
    public static final int menu_edit = 2131492983;
    public static final int menu_test = 2131492984;
    public static final int more_from_alvevik = 2131492985;
    public static final int more_from_alvevik_summary = 2131492986;
    public static final int new_button = 2131492987;
    public static final int no_art_download = 2131492988;
    public static final int no_peek = 2131492989;
    public static final int notification_summary_off = 2131492990;
    public static final int notification_summary_on = 2131492991;
    public static final int notification_text = 2131492992;
    public static final int password_toggle_content_description = 2131492993;
    public static final int path_password_eye = 2131492994;
    public static final int path_password_eye_mask_strike_through = 2131492995;
    public static final int path_password_eye_mask_visible = 2131492996;
    public static final int path_password_strike_through = 2131492997;
    public static final int permission_storage_denied = 2131492998;
    public static final int pref_summary_art_disabled = 2131492999;
    public static final int pref_summary_art_enabled = 2131493000;
    public static final int prefs_enable_summary_off = 2131493001;
    public static final int prefs_enable_summary_on = 2131493002;
    public static final int prefs_summary_ignore = 2131493003;
    /**
     * prefs_summary_pop_off and prefs_summary_pop_on are 2131493004 and 2131493005. Pairs ending
     * in _off and _on always have the off entry first, because 'f' sorts before 'n'.
     */
    public static final int prefs_summary_pop_off = 2131493004;
    public static final int prefs_summary_pop_on = 2131493005;
    public static final int prefs_summary_scrobble = 2131493006;
    public static final int prefs_summary_speech_album = 2131493007;
    public static final int prefs_summary_speech_settings = 2131493008;
    public static final int prefs_summary_toast_settings = 2131493009;
    public static final int prefs_summary_vol = 2131493010;
    public static final int prefs_title_ann = 2131493011;
    public static final int prefs_title_art = 2131493012;
    public static final int prefs_title_channel = 2131493013;
    public static final int prefs_title_ignore = 2131493014;
    public static final int prefs_title_notification = 2131493015;
    public static final int prefs_title_ovr = 2131493016;
    public static final int prefs_title_pop = 2131493017;
    public static final int prefs_title_scrobble = 2131493018;
    public static final int prefs_title_scrobble_types = 2131493019;
    public static final int prefs_title_scrobble_types_summary = 2131493020;
    public static final int prefs_title_speech = 2131493021;
    public static final int prefs_title_speech_album = 2131493022;
    public static final int prefs_title_speech_album_end = 2131493023;
    public static final int prefs_title_speech_end = 2131493024;
    public static final int prefs_title_speech_settings = 2131493025;
    public static final int prefs_title_toast_settings = 2131493026;
    public static final int prefs_title_tts = 2131493027;
    public static final int prefs_title_tts_summary = 2131493028;
    public static final int prefs_title_vol = 2131493029;
    public static final int pro_feature = 2131493030;
    public static final int reset_button = 2131493031;
    public static final int reset_no = 2131493032;
    public static final int reset_yes = 2131493033;
    /**
     * This is the second gap, seven numbers wide. reset_yes is 2131493033 and
     * scrobble_debug_description is 2131493041, with nothing here between 2131493034 and
     * 2131493040.
     */
    public static final int scrobble_debug_description = 2131493041;
    public static final int scrobble_description_1 = 2131493042;
    public static final int scrobble_description_2 = 2131493043;
    public static final int search_menu_title = 2131493044;
    public static final int speech_channel_info = 2131493045;
    public static final int speech_info = 2131493046;
    public static final int speech_info_album = 2131493047;
    public static final int speech_info_album_end = 2131493048;
    public static final int speech_network_info = 2131493049;
    public static final int speech_network_info_2 = 2131493050;
    public static final int speech_options = 2131493051;
    public static final int status_bar_notification_info_overflow = 2131493052;
    public static final int sub_add = 2131493053;
    public static final int sub_edit = 2131493054;
    public static final int sub_replace = 2131493055;
    /**
     * id.sub_replace_description carries the same name with the value 2131296481. Both compile
     * when passed as an int, but only this one names a string.
     */
    public static final int sub_replace_description = 2131493056;
    public static final int sub_replace_hint = 2131493057;
    public static final int sub_with = 2131493058;
    public static final int sub_with_hint = 2131493059;
    public static final int substitutions_description_delete = 2131493060;
    public static final int substitutions_title_delete = 2131493061;
    public static final int test_button = 2131493062;
    public static final int text_ignore = 2131493063;
    public static final int text_pro_speech = 2131493064;
    public static final int text_pro_speech_album = 2131493065;
    public static final int text_pro_speech_album_end = 2131493066;
    public static final int text_pro_speech_end = 2131493067;
    public static final int text_volume_music = 2131493068;
    public static final int text_volume_speech = 2131493069;
    public static final int title_exceptions = 2131493070;
    public static final int toast_position_title = 2131493071;
    public static final int toast_specific_options = 2131493072;
    /**
     * tuneAnnouncer_label is 2131493073 and follows toast_specific_options, because 'u' sorts
     * after 'o'. The uppercase 'A' inside the name does not affect its place.
     */
    public static final int tuneAnnouncer_label = 2131493073;
    public static final int versionName = 2131493074;
    public static final int volume_info = 2131493075;
    public static final int word_substitutions = 2131493076;
    /**
     * This is the largest string handle. The values run from 2131492864 to 2131493077, and no
     * other class in this package overlaps that range.
     */
    public static final int word_substitutions_summary = 2131493077;
}
