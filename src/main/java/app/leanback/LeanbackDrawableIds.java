/*
 * Declares int identifiers for the lb_ drawables, 0x7f080088 through 0x7f0800b9, using every value
 * in that range once. It also holds the twelve notification values shared with the other two
 * classes. Six of the lb_ fields are blank finals filled in by the static block at the end, and
 * the rest are compile-time constants. Together the two groups form one ascending run in
 * declaration order.
 */
package app.leanback;

/**
 * Has only static constant fields and no methods, so nothing in it depends on an instance or on
 * call order beyond class initialization.
 */
public final class LeanbackDrawableIds {


    public static final int lb_action_bg = 0x7f080088;

    public static final int lb_action_bg_focused = 0x7f080089;

    public static final int lb_background = 0x7f08008a;

    public static final int lb_card_foreground = 0x7f08008b;

    public static final int lb_card_shadow_focused = 0x7f08008c;

    public static final int lb_card_shadow_normal = 0x7f08008d;

    public static final int lb_control_button_primary = 0x7f08008e;

    public static final int lb_control_button_secondary = 0x7f08008f;

    public static final int lb_headers_right_fading = 0x7f080090;

    public static final int lb_ic_actions_right_arrow = 0x7f080091;

    public static final int lb_ic_cc = 0x7f080092;

    public static final int lb_ic_fast_forward = 0x7f080093;

    public static final int lb_ic_fast_rewind = 0x7f080094;

    public static final int lb_ic_guidedactions_item_chevron = 0x7f080095;

    public static final int lb_ic_hq = 0x7f080096;

    /**
     * Blank final taking 0x7f080097, the gap between lb_ic_hq at 0x7f080096 and lb_ic_loop at
     * 0x7f080098; since it is not a constant variable, it cannot serve as a switch case label.
     */
    public static final int lb_ic_in_app_search;

    public static final int lb_ic_loop = 0x7f080098;

    public static final int lb_ic_loop_one = 0x7f080099;

    public static final int lb_ic_more = 0x7f08009a;

    public static final int lb_ic_nav_arrow;

    public static final int lb_ic_pause = 0x7f08009c;

    public static final int lb_ic_pip = 0x7f08009d;

    public static final int lb_ic_play = 0x7f08009e;

    public static final int lb_ic_play_fit = 0x7f08009f;

    public static final int lb_ic_playback_loop = 0x7f0800a0;

    public static final int lb_ic_replay = 0x7f0800a1;

    public static final int lb_ic_sad_cloud = 0x7f0800a2;

    public static final int lb_ic_search_mic;

    public static final int lb_ic_search_mic_out;

    public static final int lb_ic_shuffle = 0x7f0800a5;

    public static final int lb_ic_skip_next = 0x7f0800a6;

    public static final int lb_ic_skip_previous = 0x7f0800a7;

    public static final int lb_ic_stop = 0x7f0800a8;

    public static final int lb_ic_thumb_down = 0x7f0800a9;

    public static final int lb_ic_thumb_down_outline = 0x7f0800aa;

    public static final int lb_ic_thumb_up = 0x7f0800ab;

    public static final int lb_ic_thumb_up_outline = 0x7f0800ac;

    public static final int lb_in_app_search_bg = 0x7f0800ad;

    public static final int lb_in_app_search_shadow_focused = 0x7f0800ae;

    public static final int lb_in_app_search_shadow_normal = 0x7f0800af;

    public static final int lb_onboarding_start_button_background = 0x7f0800b0;

    public static final int lb_playback_now_playing_bar = 0x7f0800b1;

    public static final int lb_playback_progress_bar = 0x7f0800b2;

    public static final int lb_search_orb = 0x7f0800b3;

    public static final int lb_selectable_item_rounded_rect = 0x7f0800b4;

    public static final int lb_speech_orb = 0x7f0800b5;

    /**
     * lb_text_dot_one and lb_text_dot_two are blank finals while their _small partners are
     * constants, so the values alternate: 0x7f0800b6, 0x7f0800b7, 0x7f0800b8, 0x7f0800b9.
     */
    public static final int lb_text_dot_one;

    public static final int lb_text_dot_one_small = 0x7f0800b7;

    public static final int lb_text_dot_two;

    public static final int lb_text_dot_two_small = 0x7f0800b9;

    /**
     * After 0x7f0800b9 the values jump to 0x7f0800cf; these twelve match the notification fields
     * of DrawableIds and ExtraDrawableIds number for number.
     */
    public static final int notification_action_background = 0x7f0800cf;

    public static final int notification_bg = 0x7f0800d0;

    public static final int notification_bg_low = 0x7f0800d1;

    public static final int notification_bg_low_normal = 0x7f0800d2;

    public static final int notification_bg_low_pressed = 0x7f0800d3;

    public static final int notification_bg_normal = 0x7f0800d4;

    public static final int notification_bg_normal_pressed = 0x7f0800d5;

    public static final int notification_icon_background = 0x7f0800d6;

    public static final int notification_template_icon_bg = 0x7f0800d7;

    public static final int notification_template_icon_low_bg = 0x7f0800d8;

    public static final int notification_tile_bg = 0x7f0800d9;

    public static final int notify_panel_notification_icon_bg = 0x7f0800da;

    static {
        // Each blank final above must be assigned here exactly once or the class fails to compile.
        // The values run in declaration order, with lb_ic_search_mic and lb_ic_search_mic_out
        // taking the adjacent pair 0x7f0800a3 and 0x7f0800a4.
        lb_ic_in_app_search = 0x7f080097;
        lb_ic_nav_arrow = 0x7f08009b;
        lb_ic_search_mic = 0x7f0800a3;
        lb_ic_search_mic_out = 0x7f0800a4;
        lb_text_dot_one = 0x7f0800b6;
        lb_text_dot_two = 0x7f0800b8;
    }

}
