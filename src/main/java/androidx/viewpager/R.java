package androidx.viewpager;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int alpha = 2130903086;
        public static final int font = 2130903610;
        public static final int fontProviderAuthority = 2130903612;
        public static final int fontProviderCerts = 2130903613;
        public static final int fontProviderFetchStrategy = 2130903615;
        public static final int fontProviderFetchTimeout = 2130903616;
        public static final int fontProviderPackage = 2130903617;
        public static final int fontProviderQuery = 2130903618;
        public static final int fontStyle = 2130903620;
        public static final int fontVariationSettings = 2130903621;
        public static final int fontWeight = 2130903622;
        public static final int ttcIndex = 2130904418;
    }

    public static final class color {
        private color() {
        }

        public static final int notification_action_color_filter = 2131035055;
        public static final int notification_icon_bg_color = 2131035056;
        public static final int ripple_material_light = 2131035067;
        public static final int secondary_text_default_material_light = 2131035070;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 2131099737;
        public static final int compat_button_inset_vertical_material = 2131099738;
        public static final int compat_button_padding_horizontal_material = 2131099739;
        public static final int compat_button_padding_vertical_material = 2131099740;
        public static final int compat_control_corner_material = 2131099741;
        public static final int compat_notification_large_icon_max_height = 2131099742;
        public static final int compat_notification_large_icon_max_width = 2131099743;
        public static final int notification_action_icon_size = 2131100661;
        public static final int notification_action_text_size = 2131100662;
        public static final int notification_big_circle_margin = 2131100663;
        public static final int notification_content_margin_start = 2131100664;
        public static final int notification_large_icon_height = 2131100665;
        public static final int notification_large_icon_width = 2131100666;
        public static final int notification_main_column_padding_top = 2131100667;
        public static final int notification_media_narrow_margin = 2131100668;
        public static final int notification_right_icon_size = 2131100669;
        public static final int notification_right_side_padding_top = 2131100670;
        public static final int notification_small_icon_background_padding = 2131100671;
        public static final int notification_small_icon_size_as_large = 2131100672;
        public static final int notification_subtext_size = 2131100673;
        public static final int notification_top_pad = 2131100674;
        public static final int notification_top_pad_large_text = 2131100675;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int notification_action_background = 2131165482;
        public static final int notification_bg = 2131165483;
        public static final int notification_bg_low = 2131165484;
        public static final int notification_bg_low_normal = 2131165485;
        public static final int notification_bg_low_pressed = 2131165486;
        public static final int notification_bg_normal = 2131165487;
        public static final int notification_bg_normal_pressed = 2131165488;
        public static final int notification_icon_background = 2131165489;
        public static final int notification_template_icon_bg = 2131165491;
        public static final int notification_template_icon_low_bg = 2131165492;
        public static final int notification_tile_bg = 2131165493;
        public static final int notify_panel_notification_icon_bg = 2131165494;
    }

    public static final class id {
        private id() {
        }

        public static final int action_container = 2131230782;
        public static final int action_divider = 2131230784;
        public static final int action_image = 2131230785;
        public static final int action_text = 2131230792;
        public static final int actions = 2131230793;
        public static final int async = 2131230813;
        public static final int blocking = 2131230828;
        public static final int chronometer = 2131230921;
        public static final int forever = 2131231088;
        public static final int icon = 2131231119;
        public static final int icon_group = 2131231120;
        public static final int info = 2131231132;
        public static final int italic = 2131231135;
        public static final int line1 = 2131231178;
        public static final int line3 = 2131231179;
        public static final int normal = 2131231397;
        public static final int notification_background = 2131231399;
        public static final int notification_main_column = 2131231400;
        public static final int notification_main_column_container = 2131231401;
        public static final int right_icon = 2131231455;
        public static final int right_side = 2131231456;
        public static final int tag_transition_group = 2131231578;
        public static final int tag_unhandled_key_event_manager = 2131231579;
        public static final int tag_unhandled_key_listeners = 2131231580;
        public static final int text = 2131231586;
        public static final int text2 = 2131231587;
        public static final int time = 2131231612;
        public static final int title = 2131231613;
    }

    public static final class integer {
        private integer() {
        }

        public static final int status_bar_notification_info_maxnum = 2131296327;
    }

    public static final class layout {
        private layout() {
        }

        public static final int notification_action = 2131427493;
        public static final int notification_action_tombstone = 2131427494;
        public static final int notification_template_custom_big = 2131427501;
        public static final int notification_template_icon_group = 2131427502;
        public static final int notification_template_part_chronometer = 2131427506;
        public static final int notification_template_part_time = 2131427507;
    }

    public static final class string {
        private string() {
        }

        public static final int status_bar_notification_info_overflow = 2131820763;
    }

    public static final class style {
        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 2131886573;
        public static final int TextAppearance_Compat_Notification_Info = 2131886574;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131886576;
        public static final int TextAppearance_Compat_Notification_Time = 2131886579;
        public static final int TextAppearance_Compat_Notification_Title = 2131886581;
        public static final int Widget_Compat_NotificationActionContainer = 2131886978;
        public static final int Widget_Compat_NotificationActionText = 2131886979;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130903086, 2130903741};
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        public static final int[] FontFamily = {2130903612, 2130903613, 2130903614, 2130903615, 2130903616, 2130903617, 2130903618, 2130903619};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903610, 2130903620, 2130903621, 2130903622, 2130904418};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = {16843173, 16844052};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
    }
}
