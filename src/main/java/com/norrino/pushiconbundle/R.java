package com.norrino.pushiconbundle;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int notification_template_icon_bg=0x7f050020;

        public static final int pw_notification=0x7f050024;
    }

    public static final class color {
        private color() {}

        public static final int primary_text_default_material_dark=0x7f030016;

        public static final int ripple_material_light=0x7f030017;

        public static final int secondary_text_default_material_dark=0x7f030018;

        public static final int secondary_text_default_material_light=0x7f030019;
    }

    public static final class dimen {
        private dimen() {}

        public static final int notification_large_icon_height=0x7f040016;

        public static final int notification_large_icon_width=0x7f040017;

        public static final int notification_subtext_size=0x7f04001e;
    }

    public static final class id {
        private id() {}

        public static final int action0=0x7f060021;

        public static final int action_divider=0x7f060023;

        public static final int cancel_action=0x7f060033;

        public static final int chronometer=0x7f060037;

        public static final int end=0x7f06003c;

        public static final int end_padder=0x7f06003d;

        public static final int icon=0x7f060042;

        public static final int info=0x7f060045;

        public static final int line1=0x7f06004a;

        public static final int line3=0x7f06004b;

        public static final int media_actions=0x7f06004c;

        public static final int none=0x7f06004d;

        public static final int normal=0x7f06004e;

        public static final int status_bar_latest_event_content=0x7f06005c;

        public static final int text=0x7f060065;

        public static final int text2=0x7f060066;

        public static final int time=0x7f060067;

        public static final int title=0x7f060068;
    }

    public static final class integer {
        private integer() {}

        public static final int cancel_button_image_alpha=0x7f070000;

        public static final int status_bar_notification_info_maxnum=0x7f070002;
    }

    public static final class layout {
        private layout() {}

        public static final int notification_media_action=0x7f080005;

        public static final int notification_media_cancel_action=0x7f080006;

        public static final int notification_template_big_media=0x7f080007;

        public static final int notification_template_big_media_narrow=0x7f080009;

        public static final int notification_template_media=0x7f08000e;

        public static final int notification_template_part_chronometer=0x7f080010;

        public static final int notification_template_part_time=0x7f080011;
    }

    public static final class string {
        private string() {}

        public static final int status_bar_notification_info_overflow=0x7f0b002c;
    }
}
