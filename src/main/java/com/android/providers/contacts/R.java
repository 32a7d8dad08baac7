package com.android.providers.contacts;

public final class R {
    public static final class string {

        public static final int provider_label = 0x7f03000b;
        public static final int htc_provider_label = 0x7f03000f;

        public static final int upgrade_out_of_memory_notification_ticker = 0x7f03000c;
        public static final int upgrade_out_of_memory_notification_title = 0x7f03000d;
        public static final int upgrade_out_of_memory_notification_text = 0x7f03000e;  

        public static final int soft_bank_contact_1=0x7f030000;
        public static final int soft_bank_contact_1_number_1=0x7f030001;
        public static final int soft_bank_contact_2=0x7f030002;
        public static final int soft_bank_contact_2_number_2=0x7f030003;
        public static final int soft_bank_contact_3=0x7f030004;
        public static final int soft_bank_contact_3_number_3=0x7f030005;
        public static final int soft_bank_contact_4=0x7f030006;
        public static final int soft_bank_contact_4_number_4=0x7f030007;
        public static final int soft_bank_contact_5=0x7f030008;
        public static final int soft_bank_contact_5_number_5=0x7f030009;

        public static final int app_label=0x7f03000a;
               
        
        public static final int htc_notification_new_updates  = 0x7f030010;
        public static final int htc_notification_one_new_update  = 0x7f030011;
        public static final int htc_notification_new_events  = 0x7f030012;
        public static final int htc_notification_one_new_event  = 0x7f030013;
        public static final int htc_notification_x_event_x_update  = 0x7f030014;
        public static final int htc_notification_1_event_x_update  = 0x7f030016;
        public static final int htc_notification_x_event_1_update  = 0x7f030017;
        public static final int htc_notification_1_event_1_update  = 0x7f030015;        
        
    }

    public static final class drawable {

        public static final int app_icon = 0x7f020000;
        public static final int stat_notify_updates_events = 0x7f020001;
    }
    
    public static final class attr {
    }
    
    public static final class array {
        public static final int unrestricted_packages = 0x7f040000;      

    }   
}
