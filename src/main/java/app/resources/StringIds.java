/*
 * Gathers integer IDs for string resources as named constants, so code can pass a fixed ID instead
 * of looking a string up by name at run time as getIdentifier does. Each constant is a
 * compile-time constant, so Java copies its value into every class that uses it.
 */
package app.resources;

/**
 * Final and holding only static int constants, so it serves purely as a namespace for the IDs.
 */
public final class StringIds {
    /**
     * Each value must equal the ID the packaged resources assign to that string; a value that
     * drifts from it makes a lookup return another string or fail, and because the constants are
     * inlined, callers must be recompiled after any change.
     */
    public static final int abc_action_bar_home_description = 2131886083;
    public static final int abc_action_bar_up_description = 2131886084;
    public static final int abc_action_menu_overflow_description = 2131886085;
    public static final int abc_action_mode_done = 2131886086;
    public static final int abc_activity_chooser_view_see_all = 2131886087;
    public static final int abc_activitychooserview_choose_application = 2131886088;
    public static final int abc_capital_off = 2131886089;
    public static final int abc_capital_on = 2131886090;
    public static final int abc_font_family_body_1_material = 2131886091;
    public static final int abc_font_family_body_2_material = 2131886092;
    public static final int abc_font_family_button_material = 2131886093;
    public static final int abc_font_family_caption_material = 2131886094;
    public static final int abc_font_family_display_1_material = 2131886095;
    public static final int abc_font_family_display_2_material = 2131886096;
    public static final int abc_font_family_display_3_material = 2131886097;
    public static final int abc_font_family_display_4_material = 2131886098;
    public static final int abc_font_family_headline_material = 2131886099;
    public static final int abc_font_family_menu_material = 2131886100;
    public static final int abc_font_family_subhead_material = 2131886101;
    public static final int abc_font_family_title_material = 2131886102;
    public static final int abc_menu_alt_shortcut_label = 2131886103;
    public static final int abc_menu_ctrl_shortcut_label = 2131886104;
    public static final int abc_menu_delete_shortcut_label = 2131886105;
    public static final int abc_menu_enter_shortcut_label = 2131886106;
    public static final int abc_menu_function_shortcut_label = 2131886107;
    public static final int abc_menu_meta_shortcut_label = 2131886108;
    public static final int abc_menu_shift_shortcut_label = 2131886109;
    public static final int abc_menu_space_shortcut_label = 2131886110;
    public static final int abc_menu_sym_shortcut_label = 2131886111;
    public static final int abc_prepend_shortcut_label = 2131886112;
    public static final int abc_search_hint = 2131886113;
    public static final int abc_searchview_description_clear = 2131886114;
    public static final int abc_searchview_description_query = 2131886115;
    public static final int abc_searchview_description_search = 2131886116;
    public static final int abc_searchview_description_submit = 2131886117;
    public static final int abc_searchview_description_voice = 2131886118;
    public static final int abc_shareactionprovider_share_with = 2131886119;
    public static final int abc_shareactionprovider_share_with_application = 2131886120;
    public static final int abc_toolbar_collapse_description = 2131886121;
    /**
     * The alert_ pair sits apart from the abc_ block; values are not contiguous across groups, so
     * no ID should be computed by offset from another.
     */
    public static final int alert_effective = 2131886132;
    public static final int alert_expires = 2131886133;
    public static final int app_name = 2131886136;
    /**
     * The common_ strings form one consecutive run of values, from
     * common_google_play_services_enable_button through common_signin_button_text_long.
     */
    public static final int common_google_play_services_enable_button = 2131886189;
    public static final int common_google_play_services_enable_text = 2131886190;
    public static final int common_google_play_services_enable_title = 2131886191;
    public static final int common_google_play_services_install_button = 2131886192;
    public static final int common_google_play_services_install_text = 2131886193;
    public static final int common_google_play_services_install_title = 2131886194;
    public static final int common_google_play_services_notification_channel_name = 2131886195;
    public static final int common_google_play_services_notification_ticker = 2131886196;
    public static final int common_google_play_services_unknown_issue = 2131886197;
    public static final int common_google_play_services_unsupported_text = 2131886198;
    public static final int common_google_play_services_update_button = 2131886199;
    public static final int common_google_play_services_update_text = 2131886200;
    public static final int common_google_play_services_update_title = 2131886201;
    public static final int common_google_play_services_updating_text = 2131886202;
    public static final int common_google_play_services_wear_update_text = 2131886203;
    public static final int common_open_on_phone = 2131886204;
    public static final int common_signin_button_text = 2131886205;
    public static final int common_signin_button_text_long = 2131886206;


    /**
     * These two are listed out of numeric order: the _paren variant holds the higher value, so
     * list order here says nothing about ID order.
     */
    public static final int day_summary_alert_multiple_paren = 2131886309;
    public static final int day_summary_alert_multiple = 2131886308;
    public static final int expand_button_title = 2131886324;
    /**
     * The three in_ IDs are consecutive and listed in value order, as are the two minutes_ago IDs
     * below.
     */
    public static final int in_hour_minutes = 2131886353;
    public static final int in_hours_minutes = 2131886354;
    public static final int in_minutes = 2131886355;
    public static final int minutes_ago = 2131886379;
    public static final int minutes_ago_now = 2131886380;
    /**
     * next_hour_no_precip stands apart from the three next_hour_unavailable_ IDs, which are
     * consecutive with each other.
     */
    public static final int next_hour_no_precip = 2131886387;
    public static final int next_hour_unavailable_default = 2131886393;
    public static final int next_hour_unavailable_no_radar_coverage = 2131886394;
    public static final int next_hour_unavailable_radar_station_down = 2131886395;
    public static final int search_menu_title = 2131886486;
    public static final int status_bar_notification_info_overflow = 2131886537;
    public static final int summary_collapsed_preference_list = 2131886541;
    /**
     * The timeline_ IDs have gaps, for example between timeline_clear_desc and
     * timeline_light_rain_desc, so none can be reached by adding an index to another.
     */
    public static final int timeline_clear_desc = 2131886550;
    public static final int timeline_light_rain_desc = 2131886553;
    public static final int timeline_light_sleet_desc = 2131886554;
    public static final int timeline_light_snow_desc = 2131886555;
    public static final int timeline_mostly_cloudy_desc = 2131886558;
    public static final int timeline_overcast = 2131886559;
    public static final int timeline_overcast_desc = 2131886560;
    public static final int timeline_partly_cloudy_desc = 2131886561;
    public static final int timeline_rain_desc = 2131886563;
    public static final int timeline_sleet_desc = 2131886564;
    public static final int timeline_snow_desc = 2131886567;
    public static final int unable_to_get_forecast = 2131886581;
    /**
     * The two v7_preference_ IDs are adjacent, off before on.
     */
    public static final int v7_preference_off = 2131886588;
    public static final int v7_preference_on = 2131886589;
    /**
     * Sixteen wind_ IDs listed alphabetically rather than in compass order; the values skip two
     * numbers between wind_ese and wind_n, so code that maps a direction to an ID must name each
     * constant instead of adding an index to wind_e.
     */
    public static final int wind_e = 2131886689;
    public static final int wind_ene = 2131886690;
    public static final int wind_ese = 2131886691;
    public static final int wind_n = 2131886694;
    public static final int wind_ne = 2131886695;
    public static final int wind_nne = 2131886696;
    public static final int wind_nnw = 2131886697;
    public static final int wind_nw = 2131886698;
    public static final int wind_s = 2131886699;
    public static final int wind_se = 2131886700;
    public static final int wind_sse = 2131886701;
    public static final int wind_ssw = 2131886702;
    public static final int wind_sw = 2131886703;
    public static final int wind_w = 2131886704;
    public static final int wind_wnw = 2131886705;
    public static final int wind_wsw = 2131886706;

}
