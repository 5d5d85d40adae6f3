/*
 * Gives each layout resource name a compile-time int handle, which callers copy into their own
 * compiled code. It holds no logic and no state, so nothing depends on the order of calls. The
 * values are contiguous and rise in the same order as the names.
 */
package com.alvevik.tuneannouncerlib;

/**
 * This is a holder for static final int constants only. A layout handle is an ordinary int, so it
 * can be passed wherever an int is accepted, including places that expect handles from another
 * class.
 */
public final class layout {
    /**
     * The sequence starts at 2131427328 and ends at 2131427399: 72 constants with no gaps.
     */
    public static final int abc_action_bar_title_item = 2131427328;
    public static final int abc_action_bar_up_container = 2131427329;
    public static final int abc_action_menu_item_layout = 2131427330;
    public static final int abc_action_menu_layout = 2131427331;
    public static final int abc_action_mode_bar = 2131427332;
    public static final int abc_action_mode_close_item_material = 2131427333;
    public static final int abc_activity_chooser_view = 2131427334;
    public static final int abc_activity_chooser_view_list_item = 2131427335;
    public static final int abc_alert_dialog_button_bar_material = 2131427336;
    public static final int abc_alert_dialog_material = 2131427337;
    public static final int abc_alert_dialog_title_material = 2131427338;
    public static final int abc_dialog_title_material = 2131427339;
    public static final int abc_expanded_menu_layout = 2131427340;
    public static final int abc_list_menu_item_checkbox = 2131427341;
    public static final int abc_list_menu_item_icon = 2131427342;
    public static final int abc_list_menu_item_layout = 2131427343;
    public static final int abc_list_menu_item_radio = 2131427344;
    public static final int abc_popup_menu_header_item_layout = 2131427345;
    public static final int abc_popup_menu_item_layout = 2131427346;
    public static final int abc_screen_content_include = 2131427347;
    public static final int abc_screen_simple = 2131427348;
    public static final int abc_screen_simple_overlay_action_mode = 2131427349;
    public static final int abc_screen_toolbar = 2131427350;
    public static final int abc_search_dropdown_item_icons_2line = 2131427351;
    public static final int abc_search_view = 2131427352;
    public static final int abc_select_dialog_material = 2131427353;
    public static final int abc_tooltip = 2131427354;
    /**
     * add_exceptions at 2131427355 is the first name after the abc_ block. It directly follows
     * abc_tooltip at 2131427354, showing that the numbering does not restart between groups.
     */
    public static final int add_exceptions = 2131427355;
    public static final int add_substitutions = 2131427356;
    public static final int design_bottom_navigation_item = 2131427357;
    public static final int design_bottom_sheet_dialog = 2131427358;
    public static final int design_layout_snackbar = 2131427359;
    public static final int design_layout_snackbar_include = 2131427360;
    public static final int design_layout_tab_icon = 2131427361;
    public static final int design_layout_tab_text = 2131427362;
    public static final int design_menu_item_action_area = 2131427363;
    public static final int design_navigation_item = 2131427364;
    public static final int design_navigation_item_header = 2131427365;
    public static final int design_navigation_item_separator = 2131427366;
    public static final int design_navigation_item_subheader = 2131427367;
    public static final int design_navigation_menu = 2131427368;
    public static final int design_navigation_menu_item = 2131427369;
    public static final int design_text_input_password_icon = 2131427370;
    public static final int exceptions = 2131427371;
    public static final int list_item_exception_layout = 2131427372;
    public static final int list_item_sub_layout = 2131427373;
    public static final int main = 2131427374;
    public static final int notification_action = 2131427375;
    public static final int notification_action_tombstone = 2131427376;
    public static final int notification_layout = 2131427377;
    public static final int notification_media_action = 2131427378;
    public static final int notification_media_cancel_action = 2131427379;
    public static final int notification_template_big_media = 2131427380;
    public static final int notification_template_big_media_custom = 2131427381;
    public static final int notification_template_big_media_narrow = 2131427382;
    public static final int notification_template_big_media_narrow_custom = 2131427383;
    public static final int notification_template_custom_big = 2131427384;
    public static final int notification_template_icon_group = 2131427385;
    public static final int notification_template_lines_media = 2131427386;
    public static final int notification_template_media = 2131427387;
    public static final int notification_template_media_custom = 2131427388;
    public static final int notification_template_part_chronometer = 2131427389;
    public static final int notification_template_part_time = 2131427390;
    public static final int notification_toast = 2131427391;
    public static final int select_dialog_item_material = 2131427392;
    public static final int select_dialog_multichoice_material = 2131427393;
    public static final int select_dialog_singlechoice_material = 2131427394;
    public static final int slider_preference_dialog = 2131427395;
    public static final int substitutions = 2131427396;
    public static final int support_simple_spinner_dropdown_item = 2131427397;
    /**
     * ta_pop and ta_pop_large sit next to each other at 2131427398 and 2131427399. The shorter
     * name comes first, because a name that is a prefix of another sorts before it.
     */
    public static final int ta_pop = 2131427398;
    /**
     * This is the highest layout handle. Changing any value here does not update compiled callers
     * that already inlined the old number.
     */
    public static final int ta_pop_large = 2131427399;
}
