/*
 * Maps string identifier names to fixed int values, one public static final constant each, with no
 * methods or state. Names sort in case-sensitive character order, so every capitalized name comes
 * before every lowercase one, and values rise with that order. As compile-time constants, the
 * values are copied into the classes that read them, which keep the old numbers until recompiled.
 */
package app.res;

public final class StringRes {
    /**
     * From Action to accessibility_description3, 81 names take the 81 consecutive values
     * 2131623936 to 2131624016 with no gaps.
     */
    public static final int Action = 2131623936;
    public static final int Alpha = 2131623937;
    public static final int Already_purchased = 2131623938;
    public static final int Animation = 2131623939;
    public static final int Appearance = 2131623940;
    public static final int Application = 2131623941;
    public static final int Auto_start = 2131623942;
    public static final int Auto_start_summary = 2131623943;
    /**
     * Backup (2131623944) comes right before Backup_Restore (2131623945) because a name that is a
     * prefix of another sorts first.
     */
    public static final int Backup = 2131623944;
    public static final int Backup_Restore = 2131623945;
    public static final int Blue = 2131623946;
    public static final int Buy_this_item_question = 2131623947;
    public static final int Canceled = 2131623948;
    public static final int Color = 2131623949;
    public static final int Confirm = 2131623950;
    /**
     * Consume_this_item_question (2131623951) precedes Consumed (2131623952) because the
     * underscore sorts before d.
     */
    public static final int Consume_this_item_question = 2131623951;
    public static final int Consumed = 2131623952;
    public static final int Default = 2131623953;
    public static final int Delete = 2131623954;
    public static final int Deleted = 2131623955;
    /**
     * Error, Error_occurred and Error_occurred_code are three separate ids, 2131623956 to
     * 2131623958.
     */
    public static final int Error = 2131623956;
    public static final int Error_occurred = 2131623957;
    public static final int Error_occurred_code = 2131623958;
    public static final int Function = 2131623959;
    public static final int Green = 2131623960;
    public static final int Help = 2131623961;
    public static final int High_priority = 2131623962;
    public static final int High_priority_summary = 2131623963;
    public static final int Home = 2131623964;
    public static final int Layout = 2131623965;
    public static final int MISC = 2131623966;
    public static final int No_item = 2131623967;
    public static final int Operation_canceled = 2131623968;
    public static final int Other = 2131623969;
    public static final int Please_restart = 2131623970;
    public static final int Position = 2131623971;
    public static final int Premium = 2131623972;
    public static final int Premium_features = 2131623973;
    public static final int Premium_features_unlocked = 2131623974;
    public static final int Purchased = 2131623975;
    public static final int Recent_Apps = 2131623976;
    public static final int Red = 2131623977;
    public static final int Restore = 2131623978;
    public static final int Select = 2131623979;
    public static final int Settings = 2131623980;
    public static final int Shortcut = 2131623981;
    public static final int Status = 2131623982;
    public static final int Success = 2131623983;
    public static final int This_feature_is_for_premium = 2131623984;
    public static final int Unlock_premium_features = 2131623985;
    public static final int Widget = 2131623986;
    /**
     * Follows Widget (2131623986) directly at 2131623987 because every uppercase letter sorts
     * before every lowercase one.
     */
    public static final int abc_action_bar_home_description = 2131623987;
    public static final int abc_action_bar_up_description = 2131623988;
    public static final int abc_action_menu_overflow_description = 2131623989;
    public static final int abc_action_mode_done = 2131623990;
    public static final int abc_activity_chooser_view_see_all = 2131623991;
    /**
     * activitychooserview sorts after activity_chooser_view since the underscore precedes c.
     */
    public static final int abc_activitychooserview_choose_application = 2131623992;
    public static final int abc_capital_off = 2131623993;
    public static final int abc_capital_on = 2131623994;
    public static final int abc_menu_alt_shortcut_label = 2131623995;
    public static final int abc_menu_ctrl_shortcut_label = 2131623996;
    public static final int abc_menu_delete_shortcut_label = 2131623997;
    public static final int abc_menu_enter_shortcut_label = 2131623998;
    public static final int abc_menu_function_shortcut_label = 2131623999;
    public static final int abc_menu_meta_shortcut_label = 2131624000;
    public static final int abc_menu_shift_shortcut_label = 2131624001;
    public static final int abc_menu_space_shortcut_label = 2131624002;
    public static final int abc_menu_sym_shortcut_label = 2131624003;
    public static final int abc_prepend_shortcut_label = 2131624004;
    public static final int abc_search_hint = 2131624005;
    public static final int abc_searchview_description_clear = 2131624006;
    public static final int abc_searchview_description_query = 2131624007;
    public static final int abc_searchview_description_search = 2131624008;
    public static final int abc_searchview_description_submit = 2131624009;
    public static final int abc_searchview_description_voice = 2131624010;
    public static final int abc_shareactionprovider_share_with = 2131624011;
    public static final int abc_shareactionprovider_share_with_application = 2131624012;
    public static final int abc_toolbar_collapse_description = 2131624013;
    public static final int accessibility_description1 = 2131624014;
    public static final int accessibility_description2 = 2131624015;
    public static final int accessibility_description3 = 2131624016;
    /**
     * From here, values are no longer consecutive: app_name is six above
     * accessibility_description3 (2131624016), and later names jump further.
     */
    public static final int app_name = 2131624022;
    public static final int confirm_backup = 2131624036;
    /**
     * confirm_restore is two above confirm_backup (2131624036); no constant has 2131624037.
     */
    public static final int confirm_restore = 2131624038;
    public static final int in_app_purchase = 2131624093;
    public static final int line_break = 2131624120;
    public static final int require_call_phone_if_you_use = 2131624148;
    public static final int require_storage_access = 2131624150;
    public static final int search_menu_title = 2131624155;
    /**
     * Highest value here; the span 2131623936 to 2131624162 overlaps no IdRes value.
     */
    public static final int status_bar_notification_info_overflow = 2131624162;
}
