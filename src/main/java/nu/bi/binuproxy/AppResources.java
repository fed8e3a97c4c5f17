/*
 * Exposes generated Android resource identifiers as constants grouped by resource kind: raw error
 * texts, a string array of domains, and UI strings. Each constant copies the R field of the same
 * name, so a caller can use these nested classes instead of R (Util.loadDomainPatterns, for
 * example, goes through ArrayIds). The values are whatever R holds in the build that compiles this
 * class, so a renamed or removed resource breaks compilation here rather than failing at runtime.
 */
package nu.bi.binuproxy;

/**
 * Resource identifiers used by the SDK
 */
public final class AppResources {
    /**
     * These are R.raw entries, not string resources, so their text has to be read from the raw
     * resource stream (Util.readRawResource does this) rather than through Context.getString.
     */
    public static final class ErrorStringIds {
        public static final int net_error_t = R.raw.net_error_t;

        public static final int restricted_error_t = R.raw.restricted_error_t;
    }

    /**
     * Util.loadDomainPatterns compiles each entry of this array into a case-insensitive pattern,
     * with "." escaped and "*" turned into a wildcard. For example, "*.example.org" becomes
     * .*\.example\.org, which matches the host img.example.org but not example.org itself.
     */
    public static final class ArrayIds {
        public static final int datafree_domain = R.array.datafree_domain;
    }

    /**
     * Each value equals the R.string field of the same name, so any of them can be passed wherever
     * a string resource id is expected, such as Context.getString or a dialog builder.
     */
    public static final class StringIds {
        public static final int abc_action_bar_home_description = R.string.abc_action_bar_home_description;

        public static final int abc_action_bar_up_description = R.string.abc_action_bar_up_description;

        public static final int abc_action_menu_overflow_description = R.string.abc_action_menu_overflow_description;

        public static final int abc_action_mode_done = R.string.abc_action_mode_done;

        public static final int abc_activity_chooser_view_see_all = R.string.abc_activity_chooser_view_see_all;

        public static final int abc_activitychooserview_choose_application = R.string.abc_activitychooserview_choose_application;

        public static final int abc_capital_off = R.string.abc_capital_off;

        public static final int abc_capital_on = R.string.abc_capital_on;

        public static final int abc_font_family_body_1_material = R.string.abc_font_family_body_1_material;

        public static final int abc_font_family_body_2_material = R.string.abc_font_family_body_2_material;

        public static final int abc_font_family_button_material = R.string.abc_font_family_button_material;

        public static final int abc_font_family_caption_material = R.string.abc_font_family_caption_material;

        public static final int abc_font_family_display_1_material = R.string.abc_font_family_display_1_material;

        public static final int abc_font_family_display_2_material = R.string.abc_font_family_display_2_material;

        public static final int abc_font_family_display_3_material = R.string.abc_font_family_display_3_material;

        public static final int abc_font_family_display_4_material = R.string.abc_font_family_display_4_material;

        public static final int abc_font_family_headline_material = R.string.abc_font_family_headline_material;

        public static final int abc_font_family_menu_material = R.string.abc_font_family_menu_material;

        public static final int abc_font_family_subhead_material = R.string.abc_font_family_subhead_material;

        public static final int abc_font_family_title_material = R.string.abc_font_family_title_material;

        public static final int abc_search_hint = R.string.abc_search_hint;

        public static final int abc_searchview_description_clear = R.string.abc_searchview_description_clear;

        public static final int abc_searchview_description_query = R.string.abc_searchview_description_query;

        public static final int abc_searchview_description_search = R.string.abc_searchview_description_search;

        public static final int abc_searchview_description_submit = R.string.abc_searchview_description_submit;

        public static final int abc_searchview_description_voice = R.string.abc_searchview_description_voice;

        public static final int abc_shareactionprovider_share_with = R.string.abc_shareactionprovider_share_with;

        public static final int abc_shareactionprovider_share_with_application = R.string.abc_shareactionprovider_share_with_application;

        public static final int abc_toolbar_collapse_description = R.string.abc_toolbar_collapse_description;

        public static final int app_name = R.string.app_name;

        public static final int binu_img_optimizer_str = R.string.binu_img_optimizer_str;

        public static final int cancel_btn = R.string.cancel_btn;

        public static final int continue_btn = R.string.continue_btn;

        public static final int ok_btn = R.string.ok_btn;

        public static final int paidDialogMessage =  R.string.paidDialogMessage;

        public static final int paidDialogTitle =  R.string.paidDialogTitle;

        public static final int search_menu_title = R.string.search_menu_title;

        public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;
    }
}
