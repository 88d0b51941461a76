package com.example.bazaklimatapro;

public final class R {
    private R() {}
    public static final class anim {
        public static int pulse = 0x7f01002c;
        public static int ripple = 0x7f01002d;
        private anim() {}
    }
    public static final class color {
        public static int bk_accent = 0x7f050021;
        public static int black = 0x7f050022;
        public static int call_accept_green = 0x7f05002b;
        public static int call_action_neutral = 0x7f05002c;
        public static int ic_launcher_background = 0x7f05006e;
        public static int my_fab_color = 0x7f0502df;
        public static int share_radio_tint = 0x7f0502f0;
        public static int white = 0x7f0502f9;
        public static int widget_bg = 0x7f0502fa;
        public static int widget_text = 0x7f0502fb;
        private color() {}
    }
    public static final class drawable {
        public static int bg_aspro_button = 0x7f07007a;
        public static int bg_aspro_field = 0x7f07007b;
        public static int btn_back_background = 0x7f07007c;
        public static int call_action_accept_bg = 0x7f070085;
        public static int call_action_decline_bg = 0x7f070086;
        public static int call_action_neutral_bg = 0x7f070087;
        public static int ic_arrow_upward = 0x7f0700a3;
        public static int ic_call_accept = 0x7f0700a4;
        public static int ic_call_end = 0x7f0700ab;
        public static int ic_call_hold = 0x7f0700ac;
        public static int ic_call_notification = 0x7f0700ad;
        public static int ic_call_resume = 0x7f0700ae;
        public static int ic_install = 0x7f0700b1;
        public static int ic_launcher_background = 0x7f0700b3;
        public static int ic_launcher_foreground = 0x7f0700b4;
        public static int ic_loyalty = 0x7f0700b5;
        public static int ic_manager = 0x7f0700b9;
        public static int ic_mic = 0x7f0700ba;
        public static int ic_mic_off = 0x7f0700bb;
        public static int ic_nav_account = 0x7f0700c0;
        public static int ic_nav_catalog = 0x7f0700c1;
        public static int ic_nav_sale = 0x7f0700c2;
        public static int ic_nav_search = 0x7f0700c3;
        public static int ic_prices = 0x7f0700c4;
        public static int ic_refresh = 0x7f0700c5;
        public static int ic_speaker = 0x7f0700c7;
        public static int ic_speaker_off = 0x7f0700c8;
        public static int ic_volume_off = 0x7f0700c9;
        public static int ic_volume_on = 0x7f0700ca;
        public static int ripple_circle = 0x7f070114;
        public static int share_button_background = 0x7f070115;
        public static int spinner_background = 0x7f070116;
        public static int splash_logo = 0x7f070117;
        public static int widget_bg = 0x7f07011b;
        private drawable() {}
    }
    public static final class id {
        public static int bonus_title = 0x7f08005f;
        public static int brandView = 0x7f080065;
        public static int btnBack = 0x7f080066;
        public static int btnShare = 0x7f080067;
        public static int callAccept = 0x7f08006a;
        public static int callDecline = 0x7f08006b;
        public static int callHangup = 0x7f08006c;
        public static int callHold = 0x7f08006d;
        public static int callMute = 0x7f08006f;
        public static int callName = 0x7f080070;
        public static int callRemoteMute = 0x7f080071;
        public static int callRoot = 0x7f080072;
        public static int callSpeaker = 0x7f080073;
        public static int callStatus = 0x7f080074;
        public static int dateView = 0x7f08009a;
        public static int emptyView = 0x7f0800c1;
        public static int frame_layout = 0x7f0800d8;
        public static int galleryFilter = 0x7f0800db;
        public static int galleryTitle = 0x7f0800dc;
        public static int group_points = 0x7f0800e4;
        public static int group_signin = 0x7f0800e5;
        public static int headerContainer = 0x7f0800e8;
        public static int icon_refresh = 0x7f0800f3;
        public static int imageView = 0x7f0800f8;
        public static int main = 0x7f080110;
        public static int overlayView = 0x7f080171;
        public static int patchNotesScrollView = 0x7f08017a;
        public static int patchNotesTextView = 0x7f08017b;
        public static int pdf_loading = 0x7f08017e;
        public static int pdf_page_text = 0x7f08017f;
        public static int pdf_pager = 0x7f080180;
        public static int pdf_progress = 0x7f080181;
        public static int pdf_root = 0x7f080182;
        public static int pdf_share = 0x7f080183;
        public static int pdf_status = 0x7f080184;
        public static int pdf_toolbar = 0x7f080185;
        public static int photoView = 0x7f080188;
        public static int progressBar = 0x7f08018e;
        public static int recyclerView = 0x7f080194;
        public static int shareCancelButton = 0x7f0801b4;
        public static int shareContent = 0x7f0801b5;
        public static int shareLoading = 0x7f0801b6;
        public static int shareLoadingStatus = 0x7f0801b7;
        public static int shareMessage = 0x7f0801b8;
        public static int shareOpenAppButton = 0x7f0801b9;
        public static int shareProgress = 0x7f0801ba;
        public static int shareRetryButton = 0x7f0801bb;
        public static int shareRoomAvatar = 0x7f0801bc;
        public static int shareRoomCheck = 0x7f0801bd;
        public static int shareRoomInitials = 0x7f0801be;
        public static int shareRoomItem = 0x7f0801bf;
        public static int shareRoomList = 0x7f0801c0;
        public static int shareRoomTitle = 0x7f0801c1;
        public static int shareRoot = 0x7f0801c2;
        public static int shareSearch = 0x7f0801c3;
        public static int shareSendButton = 0x7f0801c4;
        public static int shareStatus = 0x7f0801c5;
        public static int shareTitle = 0x7f0801c6;
        public static int spacer = 0x7f0801d6;
        public static int spinnerItem = 0x7f0801d8;
        public static int tile_account = 0x7f08020c;
        public static int tile_catalog = 0x7f08020d;
        public static int tile_install = 0x7f08020e;
        public static int tile_loyalty = 0x7f08020f;
        public static int tile_manager = 0x7f080210;
        public static int tile_prices = 0x7f080211;
        public static int tile_sale = 0x7f080212;
        public static int tile_search = 0x7f080213;
        public static int txt_last_update = 0x7f080224;
        public static int txt_points = 0x7f080225;
        public static int viewPager = 0x7f08022c;
        public static int webview = 0x7f080236;
        public static int widget_root = 0x7f080239;
        public static int xlsx_download = 0x7f080242;
        public static int xlsx_loading = 0x7f080243;
        public static int xlsx_next = 0x7f080244;
        public static int xlsx_prev = 0x7f080245;
        public static int xlsx_progress = 0x7f080246;
        public static int xlsx_root = 0x7f080247;
        public static int xlsx_search = 0x7f080248;
        public static int xlsx_share = 0x7f080249;
        public static int xlsx_sheet_spinner = 0x7f08024a;
        public static int xlsx_status = 0x7f08024b;
        public static int xlsx_toolbar = 0x7f08024c;
        public static int xlsx_webview = 0x7f08024d;
        private id() {}
    }
    public static final class layout {
        public static int activity_call = 0x7f0b001c;
        public static int activity_fullscreen_image = 0x7f0b001d;
        public static int activity_gallery = 0x7f0b001e;
        public static int activity_main = 0x7f0b001f;
        public static int activity_pdf_viewer = 0x7f0b0020;
        public static int activity_share = 0x7f0b0021;
        public static int activity_splash = 0x7f0b0022;
        public static int activity_xlsx_viewer = 0x7f0b0023;
        public static int item_fullscreen_image = 0x7f0b0036;
        public static int item_image = 0x7f0b0037;
        public static int item_share_room = 0x7f0b0038;
        public static int patch_notes_dialog = 0x7f0b0072;
        public static int spinner_item = 0x7f0b0076;
        public static int widget_bonus = 0x7f0b0078;
        public static int widget_navigation = 0x7f0b0079;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int call_accept = 0x7f100024;
        public static int call_decline = 0x7f100025;
        public static int call_hangup = 0x7f100026;
        public static int call_hold = 0x7f100027;
        public static int call_mute = 0x7f100028;
        public static int call_notification_channel_name = 0x7f10002b;
        public static int call_notification_incoming_text = 0x7f10002e;
        public static int call_notification_ongoing_text = 0x7f10002f;
        public static int call_remote_mute = 0x7f100031;
        public static int call_remote_unmute = 0x7f100032;
        public static int call_resume = 0x7f100033;
        public static int call_speaker_off = 0x7f100034;
        public static int call_speaker_on = 0x7f100035;
        public static int call_status_active = 0x7f100036;
        public static int call_status_incoming = 0x7f100037;
        public static int call_status_outgoing = 0x7f100038;
        public static int call_status_remote_hold = 0x7f100039;
        public static int call_unmute = 0x7f10003a;
        public static int gcm_defaultSenderId = 0x7f100057;
        public static int google_api_key = 0x7f100058;
        public static int google_app_id = 0x7f100059;
        public static int google_crash_reporting_api_key = 0x7f10005a;
        public static int google_storage_bucket = 0x7f10005b;
        public static int nav_account = 0x7f1000c3;
        public static int nav_catalog = 0x7f1000c4;
        public static int nav_sale = 0x7f1000c5;
        public static int nav_search = 0x7f1000c6;
        public static int project_id = 0x7f1000cc;
        public static int shortcut_install_long = 0x7f1000d1;
        public static int shortcut_install_short = 0x7f1000d2;
        public static int shortcut_loyalty_long = 0x7f1000d3;
        public static int shortcut_loyalty_short = 0x7f1000d4;
        public static int shortcut_manager_long = 0x7f1000d5;
        public static int shortcut_manager_short = 0x7f1000d6;
        public static int shortcut_prices_long = 0x7f1000d7;
        public static int shortcut_prices_short = 0x7f1000d8;
        public static int widget_bonus_name = 0x7f1000dc;
        public static int widget_bonus_open = 0x7f1000dd;
        public static int widget_bonus_points_cd = 0x7f1000de;
        public static int widget_bonus_sign_in = 0x7f1000df;
        public static int widget_bonus_title = 0x7f1000e0;
        public static int widget_navigation_name = 0x7f1000e1;
        private string() {}
    }
    public static final class style {
        public static int Base_Theme_BazaKlimataPRO = 0x7f110059;
        public static int Theme_BazaKlimataPRO = 0x7f110222;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int bonus_widget_info = 0x7f130001;
        public static int data_extraction_rules = 0x7f130002;
        public static int file_paths = 0x7f130003;
        public static int navigation_widget_info = 0x7f130004;
        private xml() {}
    }
}
