package bg.go.quatedex;

public final class R {
    private R() {}

    public static final class attr {
        public static int fullscreenBackgroundColor = 0x7f040240;
        public static int fullscreenTextColor 		= 0x7f040241;

        private attr() {}
    }

    public static final class color {
        public static int black 				= 0x7f060021;
        public static int black_overlay 		= 0x7f060022;
        public static int coolOrange 			= 0x7f060031;
        public static int darkGrey 				= 0x7f060032;
        public static int eTV_Logo_BG 			= 0x7f06005d;
        public static int grey 					= 0x7f06006a;
        public static int light_blue_600 		= 0x7f0600a2;
        public static int light_blue_900 		= 0x7f0600a3;
        public static int light_blue_A200 		= 0x7f0600a4;
        public static int light_blue_A400 		= 0x7f0600a5;
        public static int semigrey 				= 0x7f060367;
        public static int white 				= 0x7f060370;

        private color() {}
    }

    public static final class drawable {
        public static int arrow_dropdown 		= 0x7f080078;
        public static int arrow_left 			= 0x7f080079;
        public static int arrow_left2 			= 0x7f08007a;
        public static int arrow_right 			= 0x7f08007b;
        public static int arrow_right2 			= 0x7f08007c;
        public static int banner_logo 			= 0x7f08007f;
        public static int begin_from_start 		= 0x7f080080;
        public static int begin_next_show 		= 0x7f080081;
        public static int border 				= 0x7f080082;
        public static int button_background 	= 0x7f08008b;
        public static int button_bg 			= 0x7f08008c;
        public static int button_selector 		= 0x7f08008d;
        public static int button_text_color 	= 0x7f08008e;
        public static int catalog_item_selector = 0x7f08008f;
        public static int circular_button 		= 0x7f080090;
        public static int default_thumb 		= 0x7f080091;
        public static int dialog_background 	= 0x7f080097;
        public static int down 					= 0x7f080098;
        public static int epg 					= 0x7f08009a;
        public static int quatedex_go_logo 		= 0x7f08009b;
        public static int quatedex_logo 			= 0x7f08009c;
        public static int etv 					= 0x7f08009d;
        public static int field_default_background 	= 0x7f0800ed;
        public static int field_focus_selector 		= 0x7f0800ee;
        public static int field_focused_background 	= 0x7f0800ef;
        public static int focused_thumb 		= 0x7f0800f0;
        public static int ic_launcher_background = 0x7f0800fb;
        public static int ic_launcher_foreground = 0x7f0800fc;
        public static int lang 					= 0x7f080106;
        public static int preview_background 	= 0x7f0801d1;
        public static int progress_dialog_background 	= 0x7f0801db;
        public static int speed_one 			= 0x7f0801df;
        public static int speed_one_five 		= 0x7f0801e0;
        public static int speed_one_seven 		= 0x7f0801e1;
        public static int speed_one_two 		= 0x7f0801e2;
        public static int speed_two 			= 0x7f0801e3;
        public static int speed_zero_five 		= 0x7f0801e4;
        public static int speed_zero_seven 		= 0x7f0801e5;
        public static int speed_zero_two 		= 0x7f0801e6;
        public static int splash_background 	= 0x7f0801e7;
        public static int splash_image 			= 0x7f0801e8;
        public static int textview_border 		= 0x7f0801ea;
        public static int up 					= 0x7f0801ed;
        public static int vertical_gradient 	= 0x7f0801ef;

        private drawable() {}
    }

    public static final class id {
        public static int alertDialogTitle 			= 0x7f0b0052;
        public static int alphabetLayout 			= 0x7f0b0058;
        public static int bg 						= 0x7f0b0071;
        public static int bgView 					= 0x7f0b0072;
        public static int black_line 				= 0x7f0b0073;
        public static int catalogButton 			= 0x7f0b008d;
        public static int catalogChannelLogo 		= 0x7f0b008e;
        public static int catalogDate 				= 0x7f0b008f;
        public static int catalogDayOfWeek 			= 0x7f0b0090;
        public static int catalogDescription 		= 0x7f0b0091;
        public static int catalogEndTime 			= 0x7f0b0092;
        public static int catalogItemDate 			= 0x7f0b0093;
        public static int catalogItemDayOfWeek 		= 0x7f0b0094;
        public static int catalogItemDescription 	= 0x7f0b0095;
        public static int catalogItemEndTime 		= 0x7f0b0096;
        public static int catalogItemStartTime 		= 0x7f0b0097;
        public static int catalogStartTime 			= 0x7f0b0098;
        public static int catalogTitle 				= 0x7f0b0099;
        public static int categoryContainer 		= 0x7f0b009a;
        public static int centered_view 			= 0x7f0b00a0;
        public static int channel_list_view 		= 0x7f0b00a4;
        public static int channel_logo 				= 0x7f0b00a5;
        public static int channel_name 				= 0x7f0b00a6;
        public static int channel_number 			= 0x7f0b00a7;
        public static int channel_rec 				= 0x7f0b00a8;
        public static int checkBoxAutoStart 		= 0x7f0b00a9;
        public static int checkBoxClock 			= 0x7f0b00aa;
        public static int checkBoxCompactEPG 		= 0x7f0b00ab;
        public static int checkBoxEpgList 			= 0x7f0b00ac;
        public static int checkBoxLiteEPG 			= 0x7f0b00ad;
        public static int checkBoxSaveProgress 		= 0x7f0b00ae;
        public static int checkBoxSync 				= 0x7f0b00af;
        public static int checkBoxUsePin 			= 0x7f0b00b0;
        public static int clockTextView 			= 0x7f0b00b8;
        public static int column 					= 0x7f0b00bc;
        public static int controllerMinutesPicker 	= 0x7f0b00cb;
        public static int controllerSecondsPicker 	= 0x7f0b00cc;
        public static int controllerSettingsDialogTitle 	= 0x7f0b00cd;
        public static int dash 						= 0x7f0b00db;
        public static int deviceDeactivatedBtn 		= 0x7f0b00f5;
        public static int deviceReloginBtn 			= 0x7f0b00f6;
        public static int digit1 					= 0x7f0b00f8;
        public static int digit2 					= 0x7f0b00f9;
        public static int digit3 					= 0x7f0b00fa;
        public static int digit4 					= 0x7f0b00fb;
        public static int digit5 					= 0x7f0b00fc;
        public static int digit6 					= 0x7f0b00fd;
        public static int down_button 				= 0x7f0b0105;
        public static int end_time 					= 0x7f0b011c;
        public static int epg_button 				= 0x7f0b011f;
        public static int epg_button_info 			= 0x7f0b0120;
        public static int epg_button_text 			= 0x7f0b0121;
        public static int epg_date 					= 0x7f0b0122;
        public static int epg_day 					= 0x7f0b0123;
        public static int epg_description 			= 0x7f0b0124;
        public static int epg_end_time 				= 0x7f0b0125;
        public static int epg_list_view 			= 0x7f0b0126;
        public static int epg_start_time 			= 0x7f0b0127;
        public static int epg_title 				= 0x7f0b0128;
        public static int exitAppButton 			= 0x7f0b012b;
        public static int exoPlayerView 			= 0x7f0b012d;
        public static int exo_controller 			= 0x7f0b0137;
        public static int exo_controller_info 		= 0x7f0b0138;
        public static int exo_duration 				= 0x7f0b013b;
        public static int exo_ffwd 					= 0x7f0b013f;
        public static int exo_ffwd_info 			= 0x7f0b0140;
        public static int exo_ffwd_text 			= 0x7f0b0141;
        public static int exo_next_show 			= 0x7f0b0149;
        public static int exo_next_show_info 		= 0x7f0b014a;
        public static int exo_next_show_text 		= 0x7f0b014b;
        public static int exo_pause 				= 0x7f0b014f;
        public static int exo_pause_info 			= 0x7f0b0150;
        public static int exo_pause_text 			= 0x7f0b0151;
        public static int exo_play 					= 0x7f0b0152;
        public static int exo_play_info 			= 0x7f0b0153;
        public static int exo_play_text 			= 0x7f0b0155;
        public static int exo_position 				= 0x7f0b0157;
        public static int exo_prev 					= 0x7f0b0158;
        public static int exo_prev_info 			= 0x7f0b0159;
        public static int exo_prev_text 			= 0x7f0b015a;
        public static int exo_repeat_show 			= 0x7f0b015d;
        public static int exo_repeat_show_info 		= 0x7f0b015e;
        public static int exo_repeat_show_text 		= 0x7f0b015f;
        public static int exo_rew 					= 0x7f0b0161;
        public static int exo_rew_info 				= 0x7f0b0162;
        public static int exo_rew_text 				= 0x7f0b0163;
        public static int fragment_catalog 			= 0x7f0b0188;
        public static int fragment_container 		= 0x7f0b0189;
        public static int fragment_item_catalog 	= 0x7f0b018b;
        public static int goDownInEpgList 			= 0x7f0b0192;
        public static int goUpInEpgList 			= 0x7f0b0194;
        public static int loginButton 				= 0x7f0b0200;
        public static int login_form 				= 0x7f0b0201;
        public static int login_page 				= 0x7f0b0202;
        public static int menuButton 				= 0x7f0b022e;
        public static int my_list_view 				= 0x7f0b0252;
        public static int negativeButton 			= 0x7f0b025b;
        public static int okBtn 					= 0x7f0b0269;
        public static int passwordEditText 			= 0x7f0b0287;
        public static int pinDialogTitle 			= 0x7f0b0290;
        public static int pinEditText 				= 0x7f0b0291;
        public static int positiveButton 			= 0x7f0b0299;
        public static int preview_image 			= 0x7f0b029d;
        public static int progressBarGl 			= 0x7f0b02b8;
        public static int recyclerViewCatalogItems 	= 0x7f0b02be;
        public static int recyclerViewTitles 		= 0x7f0b02bf;
        public static int red_line 					= 0x7f0b02c0;
        public static int relativeLayoutRoot 		= 0x7f0b02c1;
        public static int remember_me_checkbox 		= 0x7f0b02c2;
        public static int saveButton 				= 0x7f0b02cf;
        public static int show_rec 					= 0x7f0b02f3;
        public static int show_title 				= 0x7f0b02f4;
        public static int sliderColumn 				= 0x7f0b02f9;
        public static int sliderMinutesPicker 		= 0x7f0b02fa;
        public static int sliderSecondsPicker 		= 0x7f0b02fb;
        public static int sliderSettingsDialogTitle = 0x7f0b02fc;
        public static int solid_color_view 			= 0x7f0b0301;
        public static int speed_button 				= 0x7f0b0305;
        public static int speed_button_info 		= 0x7f0b0306;
        public static int speed_button_text 		= 0x7f0b0307;
        public static int splash_image 				= 0x7f0b0309;
        public static int start_time 				= 0x7f0b0318;
        public static int tabItemLayout 			= 0x7f0b0322;
        public static int tabItemTitle 				= 0x7f0b0323;
        public static int tabKids 					= 0x7f0b0324;
        public static int tabLayout 				= 0x7f0b0325;
        public static int tabMovies 				= 0x7f0b0327;
        public static int tabSeries 				= 0x7f0b0328;
        public static int tabShows 					= 0x7f0b0329;
        public static int textViewAlpha 			= 0x7f0b033f;
        public static int textViewCatalog 			= 0x7f0b0340;
        public static int textViewCategories 		= 0x7f0b0341;
        public static int textViewChangePIN 		= 0x7f0b0342;
        public static int textViewClose 			= 0x7f0b0343;
        public static int textViewEPG 				= 0x7f0b0344;
        public static int textViewHelp 				= 0x7f0b0345;
        public static int textViewInfo 				= 0x7f0b0346;
        public static int textViewLogout 			= 0x7f0b0347;
        public static int textViewMoveAmount 		= 0x7f0b0348;
        public static int textViewOrder 			= 0x7f0b0349;
        public static int textViewReorderChannels 	= 0x7f0b034a;
        public static int textViewSeparator 		= 0x7f0b034b;
        public static int textViewSettings 			= 0x7f0b034c;
        public static int textViewUpdate 			= 0x7f0b034d;
        public static int textViewVersion 			= 0x7f0b034e;
        public static int textViewVideoHelp 		= 0x7f0b034f;
        public static int time_and_date_container 	= 0x7f0b035c;
        public static int time_bar 					= 0x7f0b035d;
        public static int time_container 			= 0x7f0b035e;
        public static int title_header 			= 0x7f0b0362;
        public static int topRightTextView 			= 0x7f0b0369;
        public static int top_bar 					= 0x7f0b036a;
        public static int top_channel_description 	= 0x7f0b036b;
        public static int top_channel_name 			= 0x7f0b036c;
        public static int top_channel_position 		= 0x7f0b036d;
        public static int top_dash 					= 0x7f0b036e;
        public static int top_datetime 				= 0x7f0b036f;
        public static int top_end_time 				= 0x7f0b0370;
        public static int top_line 					= 0x7f0b0371;
        public static int top_logo 					= 0x7f0b0372;
        public static int top_rectangle 			= 0x7f0b0373;
        public static int top_replay 				= 0x7f0b0374;
        public static int top_start_time 			= 0x7f0b0375;
        public static int up_button 				= 0x7f0b0389;
        public static int usernameEditText 			= 0x7f0b038b;
        public static int verOkBtn 					= 0x7f0b038c;

        private id() {}
    }

    public static final class layout {
        public static int activity_login 					= 0x7f0e001c;
        public static int activity_main 					= 0x7f0e001d;
        public static int activity_splash_screen 			= 0x7f0e001e;
        public static int categories 						= 0x7f0e001f;
        public static int custom_alert_dialog 				= 0x7f0e0020;
        public static int custom_controller_settings_dialog = 0x7f0e0021;
        public static int custom_exoplayer_controller 		= 0x7f0e0023;
        public static int custom_pin_alert_dialog 			= 0x7f0e0024;
        public static int custom_pin_dialog 				= 0x7f0e0025;
        public static int dialog_deactivated 				= 0x7f0e0035;
        public static int dialog_error 						= 0x7f0e0036;
        public static int dialog_help 						= 0x7f0e0037;
        public static int dialog_version 					= 0x7f0e0038;
        public static int fragment_catalog 					= 0x7f0e0044;
        public static int fragment_item_catalog 			= 0x7f0e0045;
        public static int fragment_order 					= 0x7f0e0046;
        public static int info_item_catalog 				= 0x7f0e0049;
        public static int item_alphabet_letter 				= 0x7f0e004a;
        public static int item_catalog 						= 0x7f0e004b;
        public static int item_movies_catalog 				= 0x7f0e004c;
        public static int listview_epg_item 				= 0x7f0e0089;
        public static int listview_item 					= 0x7f0e008a;
        public static int menu 								= 0x7f0e00a7;
        public static int menu_info 						= 0x7f0e00a8;
        public static int menu_order 						= 0x7f0e00a9;
        public static int menu_settings 					= 0x7f0e00aa;
        public static int preview_layout 					= 0x7f0e00da;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher 			= 0x7f100000;
        public static int ic_launcher_round 	= 0x7f100001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name 			= 0x7f13001c;
        public static int empty_string 		= 0x7f130030;
        public static int fixed_stuff 		= 0x7f13007c;
        public static int improved_stuff 	= 0x7f13007f;
        public static int instructions 		= 0x7f130080;
        public static int new_stuff 		= 0x7f130112;
        public static int siteUrl 			= 0x7f13012d;
        public static int version_info 		= 0x7f13012f;
        public static int video_instructions = 0x7f130130;

        private string() {}
    }

    public static final class style {
        public static int AppTheme_Picker	= 0x7f14000b;
        public static int CustomButtonStyle = 0x7f140123;
        public static int CustomProgressDialog 	= 0x7f140124;
        public static int ExoStyledControls_Button_Bottom_Shuffle 	= 0x7f140139;
        public static int ExoStyledControls_Button_Center_Down 		= 0x7f14013c;
        public static int ExoStyledControls_Button_Center_FfwdWithAmount 	= 0x7f14013d;
        public static int ExoStyledControls_Button_Center_RewWithAmount 	= 0x7f140141;
        public static int ExoStyledControls_Button_Center_Speed 	= 0x7f140142;
        public static int ExoStyledControls_Button_Center_Up 		= 0x7f140143;
        public static int FullscreenActionBarStyle 	= 0x7f140149;
        public static int FullscreenTheme 			= 0x7f14014a;
        public static int splashScreenThere 		= 0x7f140511;
        public static int Theme_QuatedexTV 			= 0x7f140278;
        public static int ThemeOverlay_QuatedexTV_FullscreenContainer 	= 0x7f1402db;
        public static int Widget_FullscreenTheme_ButtonBar_Fullscreen 	= 0x7f14039a;

        private style() {}
    }

    public static final class styleable {
        public static int[] FullscreenAttrs = { 
        	bg.go.quatedex.R.attr.fullscreenBackgroundColor, 
        	bg.go.quatedex.R.attr.fullscreenTextColor 
        };
        public static int FullscreenAttrs_fullscreenBackgroundColor = 0;
        public static int FullscreenAttrs_fullscreenTextColor 		= 1;

        private styleable() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f170000;
        public static int data_extraction_rules = 0x7f170001;
        public static int network_security_config 	= 0x7f170002;

        private xml() {}
    }
}
