package com.app.llavedigital;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class array {
    private array() {}

    /** String array for operation modes */
    public static int operation_modes = 0x7f030000;
  }

  public static final class color {
    private color() {}

    /** Colores para fondos de alerta */
    public static int alert_arduino = 0x7f06001b;

    public static int alert_bluetooth = 0x7f06001c;

    public static int alert_error = 0x7f06001d;

    public static int alert_info = 0x7f06001e;

    public static int alert_server = 0x7f06001f;

    public static int alert_success = 0x7f060020;

    public static int alert_warning = 0x7f060021;

    public static int bg_login = 0x7f060028;

    public static int black = 0x7f060029;

    public static int border_color = 0x7f06002a;

    public static int bottom_nav_icon_color = 0x7f06002b;

    public static int bottom_nav_text_color = 0x7f06002c;

    public static int card_bg = 0x7f060037;

    public static int cyan_oiion = 0x7f060047;

    public static int footer_bg = 0x7f060074;

    public static int primary_color = 0x7f0603b4;

    public static int purple_200 = 0x7f0603bd;

    public static int purple_500 = 0x7f0603be;

    public static int purple_700 = 0x7f0603bf;

    public static int secondary_color = 0x7f0603c2;

    /** Colores del spinner */
    public static int spinner_selected_color = 0x7f0603c7;

    public static int spinner_text_color = 0x7f0603c8;

    /** Colores de estatus */
    public static int status_blue = 0x7f0603c9;

    public static int status_gray = 0x7f0603ca;

    public static int status_green = 0x7f0603cb;

    public static int status_red = 0x7f0603cc;

    public static int teal_200 = 0x7f0603d3;

    public static int teal_700 = 0x7f0603d4;

    /** Colores de texto */
    public static int text_muted = 0x7f0603d5;

    public static int white = 0x7f0603da;
  }

  public static final class dimen {
    private dimen() {}

    public static int activity_horizontal_margin = 0x7f070051;

    public static int activity_vertical_margin = 0x7f070052;
  }

  public static final class drawable {
    private drawable() {}

    /** Fondo circular para botón de cerrar alerta */
    public static int bg_circle_close = 0x7f08007a;

    /** Fondos */
    public static int bg_gradient_keysecure = 0x7f08007b;

    public static int bg_gradient_oiion = 0x7f08007c;

    public static int circle_blue = 0x7f080085;

    public static int circle_gray = 0x7f080086;

    public static int circle_green = 0x7f080087;

    public static int gradient_background = 0x7f0800a0;

    /** Icono de alerta rounded */
    public static int ic_alert_rounded = 0x7f0800a1;

    public static int ic_bluetooth = 0x7f0800a3;

    public static int ic_bluetooth_search = 0x7f0800a4;

    public static int ic_close_white = 0x7f0800ad;

    public static int ic_dashboard_black_24dp = 0x7f0800ae;

    public static int ic_home_black_24dp = 0x7f0800b1;

    public static int ic_launcher_background = 0x7f0800b3;

    public static int ic_launcher_foreground = 0x7f0800b4;

    public static int ic_lock_closed = 0x7f0800b5;

    public static int ic_lock_open = 0x7f0800b6;

    public static int ic_logout = 0x7f0800b7;

    public static int ic_notifications_black_24dp = 0x7f0800c0;

    public static int ic_oi2_background = 0x7f0800c1;

    public static int ic_oi_background = 0x7f0800c2;

    public static int ic_play = 0x7f0800c3;

    public static int ic_reboot = 0x7f0800c4;

    public static int ic_save = 0x7f0800c5;

    public static int keysecure_logo = 0x7f0800c7;

    public static int ks_logo = 0x7f0800c8;

    public static int ks_logof = 0x7f0800c9;

    public static int llavedigitallogo = 0x7f0800ca;

    public static int logo_background = 0x7f0800cb;

    /** Logo con fondo rounded */
    public static int logo_rounded = 0x7f0800cc;

    public static int logoio4 = 0x7f0800cd;

    public static int logooi = 0x7f0800ce;

    public static int logooii = 0x7f0800cf;

    public static int spinner_background = 0x7f08011b;

    /** Estilo para el spinner con elementos seleccionados */
    public static int spinner_item_selector = 0x7f08011c;
  }

  public static final class id {
    private id() {}

    public static int alertCard = 0x7f09004b;

    public static int background = 0x7f090062;

    public static int bottom_navigation = 0x7f09006b;

    public static int btnChangePassword = 0x7f090070;

    public static int btnCloseAlert = 0x7f090071;

    public static int btnCloseLock = 0x7f090072;

    public static int btnComenzar = 0x7f090073;

    public static int btnConnectBluetooth = 0x7f090074;

    public static int btnLogin = 0x7f090075;

    public static int btnNegative = 0x7f090076;

    public static int btnOpenLock = 0x7f090077;

    public static int btnPositive = 0x7f090078;

    public static int btnRestartLock = 0x7f090079;

    public static int btnSaveConfig = 0x7f09007a;

    public static int btnScan = 0x7f09007b;

    public static int buttonContainer = 0x7f09007c;

    public static int cardChangePassword = 0x7f090081;

    public static int cardDeviceInfo = 0x7f090082;

    public static int cardLogin = 0x7f090083;

    public static int cardMap = 0x7f090084;

    public static int cardOpenLock = 0x7f090085;

    public static int chkGPS = 0x7f090091;

    public static int container_interfaces = 0x7f0900a0;

    public static int contentContainer = 0x7f0900a2;

    public static int drawer_layout = 0x7f0900cb;

    public static int estadoChapaContainer = 0x7f0900dc;

    public static int estadoOutGpsContainer = 0x7f0900dd;

    public static int etConfirmPassword = 0x7f0900de;

    public static int etDeviceName = 0x7f0900df;

    public static int etEmail = 0x7f0900e0;

    public static int etNewPassword = 0x7f0900e1;

    public static int etPassword = 0x7f0900e2;

    public static int gpsConfirmacionContainer = 0x7f0900fb;

    public static int ignContainer = 0x7f090111;

    public static int imageViewLogo = 0x7f090115;

    public static int inputLayoutDeviceName = 0x7f09011a;

    public static int ivAlertIcon = 0x7f090121;

    public static int layoutAbrirChapa = 0x7f090126;

    public static int layoutConfiguracion = 0x7f090127;

    public static int layoutEstatus = 0x7f090128;

    public static int linearLayoutSpinnerContainer = 0x7f090130;

    public static int listViewDevices = 0x7f090132;

    public static int loginBrand = 0x7f090135;

    public static int logoImageView = 0x7f090136;

    public static int macContainer = 0x7f090139;

    public static int main = 0x7f09013a;

    public static int map = 0x7f09013b;

    public static int mobile_navigation = 0x7f090158;

    public static int nameContainer = 0x7f090177;

    public static int navigation_dashboard = 0x7f090182;

    public static int navigation_home = 0x7f090184;

    public static int navigation_logout = 0x7f090185;

    public static int navigation_notifications = 0x7f090187;

    public static int openLockContainer = 0x7f090196;

    public static int paroMGpsContainer = 0x7f0901b1;

    public static int progressBar = 0x7f0901bc;

    public static int radioGroupVersion = 0x7f0901c0;

    public static int radioV3 = 0x7f0901c1;

    public static int radioV4 = 0x7f0901c2;

    public static int radioV4Mini = 0x7f0901c3;

    public static int radioV4Sensor = 0x7f0901c4;

    public static int sensorChapaContainer = 0x7f0901e9;

    public static int spinnerOperationMode = 0x7f0901fd;

    public static int statusContainer = 0x7f09020f;

    public static int text_dashboard = 0x7f09022d;

    public static int text_home = 0x7f09022e;

    public static int text_notifications = 0x7f090232;

    public static int tilConfirmPassword = 0x7f090239;

    public static int tilEmail = 0x7f09023a;

    public static int tilNewPassword = 0x7f09023b;

    public static int tilPassword = 0x7f09023c;

    public static int toolbar = 0x7f090242;

    public static int tvAlertMessage = 0x7f090252;

    public static int tvAlertTitle = 0x7f090253;

    public static int tvAlertType = 0x7f090254;

    public static int tvBluetoothStatus = 0x7f090255;

    public static int tvDebugCounter = 0x7f090256;

    public static int tvDeviceAddress = 0x7f090257;

    public static int tvDeviceName = 0x7f090258;

    public static int tvEstadoChapa = 0x7f090259;

    public static int tvEstadoOutGps = 0x7f09025a;

    public static int tvFieldTitle = 0x7f09025b;

    public static int tvGeofenceWarning = 0x7f09025c;

    public static int tvGpsConfirmacion = 0x7f09025d;

    public static int tvGpsSpoofingWarning = 0x7f09025e;

    public static int tvIgn = 0x7f09025f;

    public static int tvLockStatus = 0x7f090260;

    public static int tvOpenLockStatus = 0x7f090261;

    public static int tvParoMGps = 0x7f090262;

    public static int tvPasswordMinLength = 0x7f090263;

    public static int tvScanning = 0x7f090264;

    public static int tvSensorChapa = 0x7f090265;

    public static int tvSubtitle = 0x7f090266;

    public static int tvSystemDataTitle = 0x7f090267;

    public static int tvTitle = 0x7f090268;

    public static int tvUserEmail = 0x7f090269;

    public static int tvUserName = 0x7f09026a;

    public static int tvVersionTitle = 0x7f09026b;

    public static int tvWarning = 0x7f09026c;

    public static int viewBluetoothStatus = 0x7f090274;
  }

  public static final class layout {
    private layout() {}

    public static int abrir_chapa = 0x7f0c001c;

    public static int activity_device_list = 0x7f0c001d;

    public static int activity_home = 0x7f0c001e;

    public static int activity_mock_location = 0x7f0c001f;

    public static int change_password_keysecure = 0x7f0c0020;

    public static int change_password_oiion = 0x7f0c0021;

    public static int configuracion = 0x7f0c0022;

    public static int estatus = 0x7f0c0033;

    public static int fragment_dashboard = 0x7f0c0034;

    public static int fragment_home = 0x7f0c0035;

    public static int fragment_notifications = 0x7f0c0036;

    public static int layout_alert = 0x7f0c0039;

    public static int list_item_device = 0x7f0c003a;

    public static int login_keysecure = 0x7f0c003b;

    public static int login_oiion = 0x7f0c003c;

    public static int portada_keysecure = 0x7f0c0078;

    public static int portada_oiion = 0x7f0c0079;

    /** Layout para el dropdown del spinner */
    public static int spinner_dropdown_item = 0x7f0c007d;

    /** Layout para el spinner */
    public static int spinner_item = 0x7f0c007e;
  }

  public static final class menu {
    private menu() {}

    public static int bottom_nav_menu = 0x7f0e0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_oi = 0x7f0f0000;

    public static int ic_oi2 = 0x7f0f0001;

    public static int ic_oi2_foreground = 0x7f0f0002;

    public static int ic_oi2_round = 0x7f0f0003;

    public static int ic_oi4 = 0x7f0f0004;

    public static int ic_oi4_foreground = 0x7f0f0005;

    public static int ic_oi4_round = 0x7f0f0006;

    public static int ic_oi5 = 0x7f0f0007;

    public static int ic_oi5_background = 0x7f0f0008;

    public static int ic_oi5_foreground = 0x7f0f0009;

    public static int ic_oi5_round = 0x7f0f000a;

    public static int ic_oi6 = 0x7f0f000b;

    public static int ic_oi6_background = 0x7f0f000c;

    public static int ic_oi6_foreground = 0x7f0f000d;

    public static int ic_oi6_round = 0x7f0f000e;

    public static int ic_oi_foreground = 0x7f0f000f;

    public static int ic_oi_round = 0x7f0f0010;
  }

  public static final class navigation {
    private navigation() {}

    public static int mobile_navigation = 0x7f100000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f12001c;

    public static int base_url = 0x7f12001f;

    public static int title_activity_home = 0x7f120110;

    public static int title_dashboard = 0x7f120111;

    public static int title_home = 0x7f120112;

    public static int title_logout = 0x7f120113;

    public static int title_notifications = 0x7f120114;
  }

  public static final class style {
    private style() {}

    public static int AlertDialogTheme = 0x7f130002;

    public static int CustomAlertDialogTheme = 0x7f130126;

    public static int DialogButtonStyle = 0x7f130128;

    /** Estilo para el spinner popup */
    public static int SpinnerPopupTheme = 0x7f1301c1;

    public static int Theme_LlaveDigital = 0x7f130274;

    public static int Theme_LlaveDigital_NoActionBar = 0x7f130275;

    public static int Theme_Portada = 0x7f1302c3;

    public static int Widget_App_Spinner = 0x7f13033c;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f150000;

    public static int data_extraction_rules = 0x7f150001;

    public static int network_security_config = 0x7f150006;
  }
}
