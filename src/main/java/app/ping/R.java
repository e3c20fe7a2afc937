package app.ping;

@SuppressWarnings("all")
public final class R {
  private R() {}

  public static final class color {

    public static int accent = 0x7f050019;

    public static int bg = 0x7f050022;

    public static int bubble_me = 0x7f050029;

    public static int bubble_them = 0x7f05002a;

    public static int card = 0x7f05002f;

    public static int danger = 0x7f05003b;

    public static int divider = 0x7f050040;

    public static int field = 0x7f050043;

    public static int ok = 0x7f050056;

    public static int primary = 0x7f050057;

    public static int primary_dark = 0x7f050058;

    public static int text = 0x7f05006d;

    public static int text_dim = 0x7f05006e;

    public static int tick_read = 0x7f05006f;

    private color() {}
  }

  public static final class drawable {

    public static int bg_bubble_me = 0x7f07004f;

    public static int bg_bubble_them = 0x7f070050;

    public static int bg_button = 0x7f070051;

    public static int bg_button_circle = 0x7f070052;

    public static int bg_card = 0x7f070053;

    public static int bg_channel = 0x7f070054;

    public static int bg_composer = 0x7f070055;

    public static int bg_field = 0x7f070056;

    public static int bg_glass_panel = 0x7f070057;

    public static int bg_logo = 0x7f070058;

    public static int bg_update_glass = 0x7f070059;

    public static int bg_wallpaper = 0x7f07005a;

    public static int divider_line = 0x7f070076;

    public static int doodle_tile = 0x7f070077;

    public static int ic_launcher_background = 0x7f070080;

    public static int ic_mic = 0x7f070081;

    public static int ic_ping_official = 0x7f070085;

    public static int wp_tex_linen = 0x7f070096;

    public static int wp_tex_papyrus = 0x7f070097;

    public static int wp_tex_sandstone = 0x7f070098;

    public static int wp_tile_ankh = 0x7f070099;

    public static int wp_tile_dots = 0x7f07009a;

    public static int wp_tile_grid = 0x7f07009b;

    public static int wp_tile_hieroglyph = 0x7f07009c;

    public static int wp_tile_islamic = 0x7f07009d;

    public static int wp_tile_lotus = 0x7f07009e;

    public static int wp_tile_pharaonic = 0x7f07009f;

    public static int wp_tile_stars8 = 0x7f0700a0;

    public static int wp_tile_waves = 0x7f0700a1;

    private drawable() {}
  }

  public static final class font {

    public static int font_almarai = 0x7f080000;

    public static int font_amiri = 0x7f080001;

    public static int font_cairo = 0x7f080002;

    public static int font_changa = 0x7f080003;

    public static int font_markazi = 0x7f080004;

    public static int font_plexarabic = 0x7f080005;

    public static int font_poppins = 0x7f080006;

    public static int font_readexpro = 0x7f080007;

    public static int font_reemkufi = 0x7f080008;

    public static int font_ruqaa = 0x7f080009;

    public static int font_tajawal = 0x7f08000a;

    public static int font_tajawal_bold = 0x7f08000b;

    private font() {}
  }

  public static final class id {

    public static int act_copy = 0x7f090027;

    public static int act_delete = 0x7f090028;

    public static int act_divider = 0x7f090029;

    public static int act_react = 0x7f09002a;

    public static int act_reply = 0x7f09002b;

    public static int act_share = 0x7f09002c;

    public static int action = 0x7f09002d;

    public static int add_status = 0x7f090042;

    public static int app_title = 0x7f090047;

    public static int attach_photo = 0x7f090049;

    public static int avatar = 0x7f09004b;

    public static int back = 0x7f09004c;

    public static int badge_close = 0x7f09004d;

    public static int body = 0x7f090050;

    public static int broadcast_notice = 0x7f090052;

    public static int check_update = 0x7f090055;

    public static int choose_channels = 0x7f090058;

    public static int choose_groups = 0x7f090059;

    public static int close = 0x7f09005b;

    public static int code = 0x7f09005c;

    public static int compose_root = 0x7f09005e;

    public static int composer = 0x7f09005f;

    public static int composer_bar = 0x7f090060;

    public static int confirm_cancel = 0x7f090061;

    public static int confirm_msg = 0x7f090062;

    public static int confirm_ok = 0x7f090063;

    public static int cust_accent_row = 0x7f090066;

    public static int cust_bubble_corner = 0x7f090067;

    public static int cust_font_list = 0x7f090068;

    public static int cust_glass_blur = 0x7f090069;

    public static int cust_glass_transparency = 0x7f09006a;

    public static int cust_preview = 0x7f09006b;

    public static int cust_text_size = 0x7f09006c;

    public static int cust_theme_gallery = 0x7f09006d;

    public static int cust_wallpaper_list = 0x7f09006e;

    public static int cust_wp_opacity = 0x7f09006f;

    public static int edit_bio = 0x7f090077;

    public static int edit_handle = 0x7f090078;

    public static int edit_name = 0x7f090079;

    public static int email = 0x7f09007c;

    public static int emoji_attribution = 0x7f09007d;

    public static int emoji_btn = 0x7f09007e;

    public static int emoji_row = 0x7f09007f;

    public static int emoji_strip = 0x7f090080;

    public static int empty = 0x7f090081;

    public static int error = 0x7f090083;

    public static int feedback_btn = 0x7f090086;

    public static int font_btn = 0x7f090087;

    public static int full_author = 0x7f09008a;

    public static int full_back = 0x7f09008b;

    public static int full_body = 0x7f09008c;

    public static int full_counter = 0x7f09008d;

    public static int full_delete = 0x7f09008e;

    public static int full_progress = 0x7f09008f;

    public static int full_time = 0x7f090090;

    public static int google_signin = 0x7f090091;

    public static int handle = 0x7f090093;

    public static int hint = 0x7f090095;

    public static int initials = 0x7f09009e;

    public static int last = 0x7f0900a0;

    public static int list = 0x7f0900a4;

    public static int messages = 0x7f0900a8;

    public static int my_avatar = 0x7f0900ab;

    public static int my_status = 0x7f0900ac;

    public static int my_status_hint = 0x7f0900ad;

    public static int name = 0x7f0900ae;

    public static int open_website = 0x7f0900b7;

    public static int own_only_note = 0x7f0900b8;

    public static int palette = 0x7f0900b9;

    public static int peer_name = 0x7f0900bb;

    public static int peer_status = 0x7f0900bc;

    public static int photo_cancel = 0x7f0900bd;

    public static int photo_caption = 0x7f0900be;

    public static int photo_preview = 0x7f0900bf;

    public static int photo_send = 0x7f0900c0;

    public static int photo_status = 0x7f0900c1;

    public static int privacy_status = 0x7f0900c2;

    public static int profile_photo = 0x7f0900c3;

    public static int profile_photo_btn = 0x7f0900c4;

    public static int profile_status = 0x7f0900c5;

    public static int progress = 0x7f0900c6;

    public static int publish = 0x7f0900c9;

    public static int query = 0x7f0900ca;

    public static int reply_cancel = 0x7f0900cc;

    public static int reply_label = 0x7f0900cd;

    public static int reply_preview = 0x7f0900ce;

    public static int requests_bar = 0x7f0900d0;

    public static int save_profile = 0x7f0900d3;

    public static int section = 0x7f0900e2;

    public static int section_title = 0x7f0900e3;

    public static int send = 0x7f0900e5;

    public static int settings_group_about = 0x7f0900e6;

    public static int settings_group_account = 0x7f0900e7;

    public static int settings_group_info = 0x7f0900e8;

    public static int settings_group_privacy = 0x7f0900e9;

    public static int settings_group_profile = 0x7f0900ea;

    public static int settings_group_support = 0x7f0900eb;

    public static int settings_group_theme = 0x7f0900ec;

    public static int settings_title = 0x7f0900ed;

    public static int share_apk = 0x7f0900ee;

    public static int shared_gallery = 0x7f0900ef;

    public static int sign_out = 0x7f0900f4;

    public static int status_author = 0x7f0900fc;

    public static int status_avatar = 0x7f0900fd;

    public static int status_body = 0x7f0900fe;

    public static int status_close = 0x7f0900ff;

    public static int status_delete = 0x7f090100;

    public static int status_text = 0x7f090101;

    public static int status_time = 0x7f090102;

    public static int sw_online = 0x7f090105;

    public static int sw_receipts = 0x7f090106;

    public static int sw_searchable = 0x7f090107;

    public static int tag_theme_orig = 0x7f090112;

    public static int tag_theme_sig = 0x7f090113;

    public static int theme_dark = 0x7f09011c;

    public static int theme_light = 0x7f09011d;

    public static int time = 0x7f09011e;

    public static int update_notes_scroll = 0x7f090127;

    public static int update_progress = 0x7f090128;

    public static int update_progress_label = 0x7f090129;

    public static int update_subtitle = 0x7f09012a;

    public static int update_title = 0x7f09012b;

    public static int user_name = 0x7f09012d;

    public static int verify = 0x7f09012e;

    public static int version = 0x7f09012f;

    public static int voice_record = 0x7f090135;

    private id() {}
  }

  public static final class layout {

    public static int dialog_badge_explanation = 0x7f0c001d;

    public static int dialog_confirm = 0x7f0c001e;

    public static int dialog_msg_actions = 0x7f0c001f;

    public static int dialog_photo_preview = 0x7f0c0020;

    public static int dialog_status_full = 0x7f0c0021;

    public static int dialog_status_view = 0x7f0c0022;

    public static int dialog_update_glass = 0x7f0c0023;

    public static int row_channel = 0x7f0c002c;

    public static int row_chat = 0x7f0c002d;

    public static int row_section = 0x7f0c002e;

    public static int row_status = 0x7f0c002f;

    public static int row_user = 0x7f0c0030;

    public static int screen_auth = 0x7f0c0031;

    public static int screen_channels = 0x7f0c0032;

    public static int screen_chat = 0x7f0c0033;

    public static int screen_chats = 0x7f0c0034;

    public static int screen_my_statuses = 0x7f0c0035;

    public static int screen_settings = 0x7f0c0036;

    public static int screen_status_compose = 0x7f0c0037;

    public static int screen_statuses = 0x7f0c0038;

    private layout() {}
  }

  public static final class mipmap {

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {

    public static int accept = 0x7f0e001b;

    public static int action_failed = 0x7f0e001c;

    public static int add_friend = 0x7f0e001d;

    public static int app_name = 0x7f0e0021;

    public static int bio_hint = 0x7f0e0022;

    public static int channels = 0x7f0e002a;

    public static int chats = 0x7f0e002b;

    public static int check_update = 0x7f0e002c;

    public static int code_hint = 0x7f0e002d;

    public static int code_sent = 0x7f0e002e;

    public static int display_name = 0x7f0e0041;

    public static int email_hint = 0x7f0e0042;

    public static int friend_requests = 0x7f0e0043;

    public static int friend_requests_bar = 0x7f0e0044;

    public static int friends = 0x7f0e0045;

    public static int google_fail = 0x7f0e0046;

    public static int google_signin = 0x7f0e0047;

    public static int handle_hint = 0x7f0e0048;

    public static int login_sub = 0x7f0e0049;

    public static int login_title = 0x7f0e004a;

    public static int message_action = 0x7f0e004b;

    public static int my_status = 0x7f0e004c;

    public static int my_status_hint = 0x7f0e004d;

    public static int no_chats = 0x7f0e004e;

    public static int no_results = 0x7f0e004f;

    public static int no_statuses = 0x7f0e0050;

    public static int or_divider = 0x7f0e0051;

    public static int privacy_online = 0x7f0e0052;

    public static int privacy_receipts = 0x7f0e0053;

    public static int privacy_searchable = 0x7f0e0054;

    public static int privacy_section = 0x7f0e0055;

    public static int profile_section = 0x7f0e0056;

    public static int publish = 0x7f0e0057;

    public static int request_sent = 0x7f0e0058;

    public static int resend = 0x7f0e0059;

    public static int results_section = 0x7f0e005a;

    public static int save = 0x7f0e005b;

    public static int saved_ok = 0x7f0e005c;

    public static int search_empty = 0x7f0e005d;

    public static int search_hint = 0x7f0e005e;

    public static int search_tab = 0x7f0e0060;

    public static int search_title = 0x7f0e0061;

    public static int send_code = 0x7f0e0062;

    public static int sending = 0x7f0e0063;

    public static int settings = 0x7f0e0064;

    public static int sign_out = 0x7f0e0065;

    public static int status_hint = 0x7f0e0067;

    public static int status_own_only = 0x7f0e0068;

    public static int status_posted = 0x7f0e0069;

    public static int stories = 0x7f0e006a;

    public static int theme_dark = 0x7f0e006b;

    public static int theme_light = 0x7f0e006c;

    public static int theme_section = 0x7f0e006d;

    public static int type_message = 0x7f0e006e;

    public static int unknown_user = 0x7f0e006f;

    public static int updates_feed = 0x7f0e0070;

    public static int updates_section = 0x7f0e0071;

    public static int verify = 0x7f0e0072;

    private string() {}
  }

  public static final class style {

    public static int Theme_Ping = 0x7f0f010b;

    private style() {}
  }

  public static final class xml {

    public static int file_paths = 0x7f110000;

    private xml() {}
  }
}
