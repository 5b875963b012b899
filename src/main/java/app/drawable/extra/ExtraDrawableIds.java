/*
 * Declares a subset of drawable identifiers with the same numbers used in DrawableIds: one blank
 * final set in the static block and twelve notification constants set at declaration.
 */
package app.drawable.extra;

public final class ExtraDrawableIds {


    public static final int abc_vector_test;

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
        // Runs once at class initialization; because abc_vector_test is set here, readers get
        // 0x7f080054 at run time rather than a copy compiled into their own code.
        abc_vector_test = 0x7f080054;
    }

}
