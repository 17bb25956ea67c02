package com.briretix.app;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131034145;

    public static int purple_200 = 2131034747;

    public static int purple_500 = 2131034748;

    public static int purple_700 = 2131034749;

    public static int teal_200 = 2131034762;

    public static int teal_700 = 2131034763;

    public static int white = 2131034766;

    private color() {}
  }

  public static final class drawable {
    public static int edit_text_background = 2131165338;

    public static int edit_text_background_dark = 2131165339;

    public static int ic_key = 2131165345;

    public static int ic_launcher_background = 2131165347;

    public static int ic_launcher_foreground = 2131165348;

    public static int ic_logout = 2131165349;

    public static int logo_patrol = 2131165358;

    public static int scanner_frame = 2131165430;

    public static int spinner_background = 2131165431;

    private drawable() {}
  }

  public static final class id {
    public static int btnCancel = 2131230820;

    public static int btnCancelScanner = 2131230821;

    public static int btnFlash = 2131230822;

    public static int btnLogin = 2131230823;

    public static int btnSave = 2131230824;

    public static int btnScan = 2131230825;

    public static int cvScan = 2131230866;

    public static int etConfirmPassword = 2131230908;

    public static int etCurrentPassword = 2131230909;

    public static int etNewPassword = 2131230910;

    public static int etPassword = 2131230911;

    public static int etUsername = 2131230912;

    public static int ivChangePassword = 2131230965;

    public static int ivLogo = 2131230966;

    public static int ivLogout = 2131230967;

    public static int layoutHistory = 2131230972;

    public static int previewView = 2131231082;

    public static int progressBar = 2131231083;

    public static int spinnerLanguage = 2131231150;

    public static int tvAppVersion = 2131231218;

    public static int tvError = 2131231219;

    public static int tvGuardName = 2131231220;

    public static int tvGuardRole = 2131231221;

    public static int tvHistoryList = 2131231222;

    public static int tvHistoryTitle = 2131231223;

    public static int tvPendingCount = 2131231224;

    public static int tvResult = 2131231225;

    public static int tvTitle = 2131231226;

    private id() {}
  }

  public static final class layout {
    public static int activity_change_password = 2131427356;

    public static int activity_login = 2131427357;

    public static int activity_main = 2131427358;

    public static int activity_mlkit_scanner = 2131427359;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_background = 2131558401;

    public static int ic_launcher_foreground = 2131558402;

    public static int ic_launcher_monochrome = 2131558403;

    public static int ic_launcher_round = 2131558404;

    private mipmap() {}
  }

  public static final class string {
    public static int account_disabled = 2131689499;

    public static int admin_role = 2131689500;

    public static int app_name = 2131689502;

    public static int auto_sync_enabled = 2131689504;

    public static int cancel = 2131689511;

    public static int change_password = 2131689512;

    public static int change_password_title = 2131689513;

    public static int confirm_password = 2131689536;

    public static int confirm_password_required = 2131689537;

    public static int cooldown_warning = 2131689538;

    public static int current_password = 2131689539;

    public static int current_password_required = 2131689540;

    public static int distance_format = 2131689541;

    public static int download_description = 2131689542;

    public static int download_failed = 2131689543;

    public static int download_failed_generic = 2131689544;

    public static int download_file_not_found = 2131689545;

    public static int download_started = 2131689546;

    public static int download_title = 2131689547;

    public static int download_url_invalid = 2131689548;

    public static int download_url_invalid_format = 2131689549;

    public static int error_server = 2131689552;

    public static int error_token_expired = 2131689553;

    public static int error_unknown = 2131689554;

    public static int geofence_no = 2131689558;

    public static int geofence_yes = 2131689559;

    public static int getting_gps = 2131689560;

    public static int gps_accuracy = 2131689561;

    public static int gps_accuracy_poor = 2131689562;

    public static int gps_approximate = 2131689563;

    public static int gps_connecting = 2131689564;

    public static int gps_failed = 2131689565;

    public static int gps_fallback = 2131689566;

    public static int gps_locked = 2131689567;

    public static int gps_ready_opening = 2131689568;

    public static int gps_signal_lost = 2131689569;

    public static int gps_timeout = 2131689570;

    public static int gps_waiting = 2131689571;

    public static int guard_role = 2131689572;

    public static int history_geofence_label = 2131689574;

    public static int history_location_label = 2131689575;

    public static int history_time_label = 2131689576;

    public static int history_title = 2131689577;

    public static int invalid_qr = 2131689579;

    public static int language_en_short = 2131689581;

    public static int language_english = 2131689582;

    public static int language_id_short = 2131689583;

    public static int language_indonesian = 2131689584;

    public static int location_disabled = 2131689585;

    public static int login_button = 2131689586;

    public static int login_error = 2131689587;

    public static int login_title = 2131689588;

    public static int logout = 2131689589;

    public static int missing_fields = 2131689623;

    public static int network_available = 2131689686;

    public static int network_lost = 2131689687;

    public static int new_password = 2131689688;

    public static int new_password_required = 2131689689;

    public static int no_history = 2131689690;

    public static int no_internet_login = 2131689691;

    public static int no_internet_scan = 2131689692;

    public static int no_pending_scans = 2131689693;

    public static int offline_saved = 2131689694;

    public static int opening_scanner = 2131689695;

    public static int password_change_failed = 2131689696;

    public static int password_changed_success = 2131689697;

    public static int password_hint = 2131689698;

    public static int password_min_4 = 2131689699;

    public static int password_mismatch = 2131689700;

    public static int password_same = 2131689701;

    public static int pending_scans = 2131689707;

    public static int permission_camera_required = 2131689708;

    public static int permission_denied = 2131689709;

    public static int permission_location_required = 2131689710;

    public static int ready_to_scan = 2131689711;

    public static int save = 2131689712;

    public static int scan_failed = 2131689713;

    public static int scan_qr_subtitle = 2131689714;

    public static int scan_qr_title = 2131689715;

    public static int scan_success = 2131689716;

    public static int scanner_cancel = 2131689717;

    public static int scanner_flash_off = 2131689718;

    public static int scanner_flash_on = 2131689719;

    public static int scanner_frame_hint = 2131689720;

    public static int scanner_title = 2131689721;

    public static int sending_scan = 2131689726;

    public static int start_scanning = 2131689729;

    public static int storage_permission_required = 2131689731;

    public static int sync_failed = 2131689732;

    public static int sync_partial = 2131689733;

    public static int sync_success = 2131689734;

    public static int syncing = 2131689735;

    public static int too_many_attempts = 2131689736;

    public static int update_available_message = 2131689737;

    public static int update_available_message_with_notes = 2131689738;

    public static int update_available_title = 2131689739;

    public static int update_button_close = 2131689740;

    public static int update_button_later = 2131689741;

    public static int update_button_now = 2131689742;

    public static int update_mandatory_title = 2131689743;

    public static int update_reminder_later = 2131689744;

    public static int update_required_message = 2131689745;

    public static int update_required_to_continue = 2131689746;

    public static int update_required_with_version = 2131689747;

    public static int username_hint = 2131689748;

    public static int version_check_failed = 2131689749;

    public static int wrong_current_password = 2131689750;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_PTPatrolApp = 2131755122;

    public static int Theme_PatrolApp = 2131755619;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int file_paths = 2131886082;

    private xml() {}
  }
}
