package com.android.providers.contacts;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
    }
    public static final class string {
        public static final int app_label=0x7f030001;
        public static final int default_directory=0x7f030007;
        public static final int local_invisible_directory=0x7f030008;
        public static final int provider_label=0x7f030002;
        public static final int read_write_all_voicemail_description=0x7f03000a;
        public static final int read_write_all_voicemail_label=0x7f030009;
        public static final int sharedUserLabel=0x7f030000;
        public static final int upgrade_msg=0x7f030003;
        public static final int upgrade_out_of_memory_notification_text=0x7f030006;
        public static final int upgrade_out_of_memory_notification_ticker=0x7f030004;
        public static final int upgrade_out_of_memory_notification_title=0x7f030005;
        public static final int voicemail_from_column=0x7f03000b;
    }
}
