package com.mediatek.WifiContactSync;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bottom_bar=0x7f020000;
        public static final int card_background=0x7f020001;
        public static final int dialog_icon=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int icon1=0x7f020004;
        public static final int operation_success=0x7f020005;
        public static final int photo=0x7f020006;
        public static final int share_button_background=0x7f020007;
        public static final int share_card_focused=0x7f020008;
        public static final int share_card_normal=0x7f020009;
        public static final int share_card_pressed=0x7f02000a;
        public static final int wifi_icon=0x7f02000b;
    }
    public static final class id {
        public static final int btn_layout=0x7f050006;
        public static final int card_icon=0x7f050001;
        public static final int card_name=0x7f050002;
        public static final int card_phone=0x7f050014;
        public static final int choose_contact=0x7f050017;
        public static final int confirming_icon=0x7f05001d;
        public static final int confirming_progress=0x7f05001c;
        public static final int confirming_text=0x7f05001e;
        public static final int device_cancel=0x7f05000f;
        public static final int device_ok=0x7f05000e;
        public static final int edit_nickname=0x7f050018;
        public static final int new_name=0x7f050000;
        public static final int nickname=0x7f050015;
        public static final int notify_confirm=0x7f050007;
        public static final int notify_deny=0x7f050008;
        public static final int notify_message=0x7f050005;
        public static final int notify_progress=0x7f050004;
        public static final int notify_title=0x7f050003;
        public static final int pairing_icon=0x7f05001a;
        public static final int pairing_progress=0x7f050019;
        public static final int pairing_text=0x7f05001b;
        public static final int scan_device_icon=0x7f05000a;
        public static final int scan_device_progress=0x7f05000b;
        public static final int scan_device_title=0x7f05000c;
        public static final int scan_line=0x7f05000d;
        public static final int scan_title_layout=0x7f050009;
        public static final int select_device=0x7f050013;
        public static final int select_device_layout=0x7f050012;
        public static final int send_card=0x7f050011;
        public static final int send_card_layout=0x7f050010;
        public static final int sending_icon=0x7f050020;
        public static final int sending_progress=0x7f05001f;
        public static final int sending_text=0x7f050021;
        public static final int share_card=0x7f050016;
    }
    public static final class layout {
        public static final int card_list_layout=0x7f030000;
        public static final int edit_nickname_layout=0x7f030001;
        public static final int list_item_layout=0x7f030002;
        public static final int notify_dialog_layout=0x7f030003;
        public static final int scan_device_layout=0x7f030004;
        public static final int send_card_layout=0x7f030005;
        public static final int share_business_card_layout=0x7f030006;
        public static final int sharing_card_dialog_layout=0x7f030007;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int cancel=0x7f040026;
        public static final int card_company=0x7f040013;
        public static final int card_init_failed=0x7f04001c;
        public static final int card_name=0x7f040010;
        public static final int card_phone=0x7f040014;
        public static final int choose_contact=0x7f040003;
        public static final int confirm_receive_card_dialog_message=0x7f04000b;
        public static final int confirm_receive_card_dialog_title=0x7f04000a;
        public static final int confirming=0x7f04001f;
        public static final int edit_nickname=0x7f040005;
        public static final int edit_nickname_hint=0x7f040006;
        public static final int get_remote_device_info_failed=0x7f04001b;
        public static final int http_init_failed=0x7f04001a;
        public static final int my_name=0x7f040002;
        public static final int nickname=0x7f040004;
        public static final int ok=0x7f040025;
        public static final int operation_denied=0x7f040021;
        public static final int operation_failed=0x7f040023;
        public static final int operation_timeout=0x7f040022;
        public static final int pairing=0x7f04001e;
        public static final int pairing_request_dialog_message=0x7f040009;
        public static final int pairing_request_dialog_title=0x7f040008;
        public static final int please_choose_contact=0x7f040024;
        public static final int receive_card_dialog_message=0x7f04000d;
        public static final int receive_card_dialog_title=0x7f04000c;
        public static final int remote_devices=0x7f040012;
        public static final int rewrite_card_dialog_message=0x7f04000f;
        public static final int rewrite_card_dialog_title=0x7f04000e;
        public static final int searching_devices=0x7f040011;
        public static final int select_device=0x7f040016;
        public static final int send_card=0x7f040017;
        public static final int send_to=0x7f040015;
        public static final int sending=0x7f040020;
        public static final int share_business_card_activity_title=0x7f040001;
        public static final int start_wsd_service_failed=0x7f040018;
        public static final int stop_wsd_service_failed=0x7f040019;
        public static final int wait=0x7f04001d;
        public static final int wait_sending_card_dialog_title=0x7f040007;
    }
}
