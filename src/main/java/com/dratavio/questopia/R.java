package com.dratavio.questopia;

public final class R {
    public static final class anim {
        public static final int fade_in_anim=0x7f040000;
        public static final int fade_out_anim=0x7f040001;
        public static final int in_right_to_left=0x7f040002;
        public static final int out_right_to_left=0x7f040003;
        public static final int push_down_anim=0x7f040004;
        public static final int push_in_anim=0x7f040005;
        public static final int tutorial_fade_in_anim=0x7f040006;
        public static final int tutorial_fade_out_anim=0x7f040007;
    }
    public static final class array {
        public static final int day_array=0x7f0b0000;
    }
    public static final class attr {
        public static final int base=0x7f010014;
        public static final int direction=0x7f010012;
        public static final int circleBackground=0x7f010018;
        public static final int defaultScreen=0x7f010013;
        public static final int floor=0x7f010015;
        public static final int floorNum=0x7f010016;
        public static final int index=0x7f010017;
        public static final int firstChildPosition=0x7f010019;
        public static final int isRotating=0x7f01001b;
        public static final int rotateToCenter=0x7f01001a;
        public static final int areaId=0x7f01001e;
        public static final int optionIndex=0x7f01001f;
        public static final int locationX=0x7f010020;
        public static final int locationY=0x7f010021;
        public static final int lastLocationX=0x7f010022;
        public static final int drawableId=0x7f010023;
        public static final int angle=0x7f01001d;
        public static final int bottomBackground=0x7f010024;
        public static final int confirm_logout=0x7f01000c;
        public static final int done_button_background=0x7f010006;
        public static final int done_button_text=0x7f010004;
        public static final int extra_fields=0x7f010001;
        public static final int fetch_user_info=0x7f01000d;
        public static final int is_cropped=0x7f010011;
        public static final int login_text=0x7f01000e;
        public static final int logout_text=0x7f01000f;
        public static final int multi_select=0x7f010007;
        public static final int name=0x7f01001c;
        public static final int preset_size=0x7f010010;
        public static final int radius_in_meters=0x7f010008;
        public static final int results_limit=0x7f010009;
        public static final int search_text=0x7f01000a;
        public static final int show_pictures=0x7f010000;
        public static final int show_search_box=0x7f01000b;
        public static final int show_title_bar=0x7f010002;
        public static final int title_bar_background=0x7f010005;
        public static final int title_text=0x7f010003;
    }
    public static final class color {
        public static final int black=0x7f0a0008;
        public static final int blue=0x7f0a0009;
        public static final int brown=0x7f0a0011;
        public static final int com_facebook_blue=0x7f0a0002;
        public static final int com_facebook_loginview_text_color=0x7f0a0006;
        public static final int com_facebook_picker_search_bar_background=0x7f0a0000;
        public static final int com_facebook_picker_search_bar_text=0x7f0a0001;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color=0x7f0a0004;
        public static final int com_facebook_usersettingsfragment_connected_text_color=0x7f0a0003;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color=0x7f0a0005;
        public static final int gold=0x7f0a0012;
        public static final int green=0x7f0a000d;
        public static final int grey=0x7f0a000a;
        public static final int locked_color=0x7f0a0010;
        public static final int red=0x7f0a000b;
        public static final int transparent=0x7f0a000e;
        public static final int transparent_grey=0x7f0a000f;
        public static final int white=0x7f0a0007;
        public static final int white_blue=0x7f0a000c;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f09000d;
        public static final int com_facebook_loginview_compound_drawable_padding=0x7f090008;
        public static final int com_facebook_loginview_padding_bottom=0x7f090007;
        public static final int com_facebook_loginview_padding_left=0x7f090004;
        public static final int com_facebook_loginview_padding_right=0x7f090005;
        public static final int com_facebook_loginview_padding_top=0x7f090006;
        public static final int com_facebook_loginview_text_size=0x7f090009;
        public static final int com_facebook_picker_divider_width=0x7f090001;
        public static final int com_facebook_picker_place_image_size=0x7f090000;
        public static final int com_facebook_profilepictureview_preset_size_large=0x7f09000c;
        public static final int com_facebook_profilepictureview_preset_size_normal=0x7f09000b;
        public static final int com_facebook_profilepictureview_preset_size_small=0x7f09000a;
        public static final int com_facebook_usersettingsfragment_profile_picture_height=0x7f090003;
        public static final int com_facebook_usersettingsfragment_profile_picture_width=0x7f090002;
    }
    public static final class drawable {
        public static final int accept_bottun_off=0x7f020000;
        public static final int accept_bottun_on=0x7f020001;
        public static final int all_play_button_off=0x7f020002;
        public static final int all_play_button_on=0x7f020003;
        public static final int all_play_cardboard=0x7f020004;
        public static final int animove=0x7f020005;
        public static final int answer_box=0x7f020006;
        public static final int antartica=0x7f020007;
        public static final int area_background=0x7f020008;
        public static final int avatar=0x7f020009;
        public static final int back_building=0x7f02000a;
        public static final int back_button_off=0x7f02000b;
        public static final int back_button_on=0x7f02000c;
        public static final int back_gold_building=0x7f02000d;
        public static final int back_silver_building=0x7f02000e;
        public static final int background=0x7f02000f;
        public static final int background_all_play_page=0x7f020010;
        public static final int background_collect_reward=0x7f020011;
        public static final int background_question=0x7f020012;
        public static final int background_story=0x7f020013;
        public static final int background_warehouse=0x7f020014;
        public static final int badge_label=0x7f020015;
        public static final int bear_caracter=0x7f020016;
        public static final int bear_head_blue=0x7f020017;
        public static final int bear_head_green=0x7f020018;
        public static final int blue_building=0x7f020019;
        public static final int botom_cardboard_story=0x7f02001a;
        public static final int bottom_cardboard_city=0x7f02001b;
        public static final int bottom_cardboard_collect_reward=0x7f02001c;
        public static final int bottom_cardboard_x0_y1689=0x7f02001d;
        public static final int brick_shop=0x7f02001e;
        public static final int build_button=0x7f02001f;
        public static final int button_background=0x7f020020;
        public static final int button_miracle_dust=0x7f020021;
        public static final int button_off=0x7f020022;
        public static final int button_on=0x7f020023;
        public static final int buy_gold_bricks=0x7f020024;
        public static final int car=0x7f020025;
        public static final int case_bricks=0x7f020026;
        public static final int cheat=0x7f020027;
        public static final int cheat_button_glow=0x7f020028;
        public static final int cheat_button_off=0x7f020029;
        public static final int cheat_button_on=0x7f02002a;
        public static final int check=0x7f02002b;
        public static final int check_all_off=0x7f02002c;
        public static final int check_all_on=0x7f02002d;
        public static final int chinatown=0x7f02002e;
        public static final int choose_answer=0x7f02002f;
        public static final int choose_your_answer=0x7f020030;
        public static final int circle_city1=0x7f020031;
        public static final int circle_city1_mini=0x7f020032;
        public static final int circle_city1_mini_gray=0x7f020033;
        public static final int circle_city2=0x7f020034;
        public static final int circle_city2_mini=0x7f020035;
        public static final int circle_city2_mini_gray=0x7f020036;
        public static final int circle_city3=0x7f020037;
        public static final int circle_city3_mini=0x7f020038;
        public static final int circle_city3_mini_gray=0x7f020039;
        public static final int circle_city4=0x7f02003a;
        public static final int circle_city4_mini=0x7f02003b;
        public static final int circle_city4_mini_gray=0x7f02003c;
        public static final int circle_city5=0x7f02003d;
        public static final int circle_city5_mini=0x7f02003e;
        public static final int circle_city5_mini_gray=0x7f02003f;
        public static final int circle_city6=0x7f020040;
        public static final int circle_city6_mini=0x7f020041;
        public static final int circle_city6_mini_gray=0x7f020042;
        public static final int circle_city_glow=0x7f020043;
        public static final int city_background0=0x7f020044;
        public static final int city_background1=0x7f020045;
        public static final int city_background2=0x7f020046;
        public static final int city_background3=0x7f020047;
        public static final int city_background4=0x7f020048;
        public static final int city_background5=0x7f020049;
        public static final int city_page_menu=0x7f02004a;
        public static final int close_off=0x7f02004b;
        public static final int close_on=0x7f02004c;
        public static final int close_selector=0x7f02004d;
        public static final int cloud=0x7f02004e;
        public static final int cloud_small=0x7f02004f;
        public static final int collect=0x7f020050;
        public static final int collect_button_off=0x7f020051;
        public static final int collect_button_on=0x7f020052;
        public static final int collect_glow=0x7f020053;
        public static final int collect_reward_animation_0=0x7f020054;
        public static final int collect_reward_animation_1=0x7f020055;
        public static final int collect_reward_animation_2=0x7f020056;
        public static final int collect_reward_animation_3_1=0x7f020057;
        public static final int collect_reward_animation_3_2=0x7f020058;
        public static final int collect_reward_animation_3_3=0x7f020059;
        public static final int collect_reward_animation_3_4=0x7f02005a;
        public static final int collect_reward_animation_4=0x7f02005b;
        public static final int collect_reward_animation_5=0x7f02005c;
        public static final int collect_reward_animation_6=0x7f02005d;
        public static final int com_facebook_button_blue=0x7f02005e;
        public static final int com_facebook_button_blue_focused=0x7f02005f;
        public static final int com_facebook_button_blue_normal=0x7f020060;
        public static final int com_facebook_button_blue_pressed=0x7f020061;
        public static final int com_facebook_button_check=0x7f020062;
        public static final int com_facebook_button_check_off=0x7f020063;
        public static final int com_facebook_button_check_on=0x7f020064;
        public static final int com_facebook_button_grey_focused=0x7f020065;
        public static final int com_facebook_button_grey_normal=0x7f020066;
        public static final int com_facebook_button_grey_pressed=0x7f020067;
        public static final int com_facebook_close=0x7f020068;
        public static final int com_facebook_inverse_icon=0x7f020069;
        public static final int com_facebook_list_divider=0x7f02006a;
        public static final int com_facebook_list_section_header_background=0x7f02006b;
        public static final int com_facebook_loginbutton_silver=0x7f02006c;
        public static final int com_facebook_logo=0x7f02006d;
        public static final int com_facebook_picker_default_separator_color=0x7f020184;
        public static final int com_facebook_picker_item_background=0x7f02006e;
        public static final int com_facebook_picker_list_focused=0x7f02006f;
        public static final int com_facebook_picker_list_longpressed=0x7f020070;
        public static final int com_facebook_picker_list_pressed=0x7f020071;
        public static final int com_facebook_picker_list_selector=0x7f020072;
        public static final int com_facebook_picker_list_selector_background_transition=0x7f020073;
        public static final int com_facebook_picker_list_selector_disabled=0x7f020074;
        public static final int com_facebook_picker_magnifier=0x7f020075;
        public static final int com_facebook_picker_top_button=0x7f020076;
        public static final int com_facebook_place_default_icon=0x7f020077;
        public static final int com_facebook_profile_default_icon=0x7f020078;
        public static final int com_facebook_profile_picture_blank_portrait=0x7f020079;
        public static final int com_facebook_profile_picture_blank_square=0x7f02007a;
        public static final int com_facebook_top_background=0x7f02007b;
        public static final int com_facebook_top_button=0x7f02007c;
        public static final int com_facebook_usersettingsfragment_background_gradient=0x7f02007d;
        public static final int continue_button_off=0x7f02007e;
        public static final int continue_button_on=0x7f02007f;
        public static final int correct_answer=0x7f020080;
        public static final int counter=0x7f020081;
        public static final int default_tx=0x7f020082;
        public static final int dialog_box=0x7f020083;
        public static final int dialog_box_button_off=0x7f020084;
        public static final int dialog_box_button_on=0x7f020085;
        public static final int dialog_box_button_selector=0x7f020086;
        public static final int dialog_box_tutorial=0x7f020087;
        public static final int digit_0=0x7f020088;
        public static final int digit_1=0x7f020089;
        public static final int digit_2=0x7f02008a;
        public static final int digit_3=0x7f02008b;
        public static final int digit_4=0x7f02008c;
        public static final int digit_5=0x7f02008d;
        public static final int digit_6=0x7f02008e;
        public static final int digit_7=0x7f02008f;
        public static final int digit_8=0x7f020090;
        public static final int digit_9=0x7f020091;
        public static final int eight_of_eight=0x7f020092;
        public static final int empty_star=0x7f020093;
        public static final int facebook=0x7f020094;
        public static final int facebook_login_off=0x7f020095;
        public static final int facebook_login_on=0x7f020096;
        public static final int facebook_login_selector=0x7f020097;
        public static final int fraction_0_8=0x7f020098;
        public static final int fraction_1_8=0x7f020099;
        public static final int fraction_2_8=0x7f02009a;
        public static final int fraction_3_8=0x7f02009b;
        public static final int fraction_4_8=0x7f02009c;
        public static final int fraction_5_8=0x7f02009d;
        public static final int fraction_6_8=0x7f02009e;
        public static final int fraction_7_8=0x7f02009f;
        public static final int fraction_8_8=0x7f0200a0;
        public static final int friends=0x7f0200a1;
        public static final int front_building=0x7f0200a2;
        public static final int front_gold_building=0x7f0200a3;
        public static final int front_silver_building=0x7f0200a4;
        public static final int full_stamp=0x7f0200a5;
        public static final int full_star=0x7f0200a6;
        public static final int garden=0x7f0200a7;
        public static final int get_question=0x7f0200a8;
        public static final int gold_21=0x7f0200a9;
        public static final int gold_3=0x7f0200aa;
        public static final int gold_6=0x7f0200ab;
        public static final int gold_9=0x7f0200ac;
        public static final int gold_button_off=0x7f0200ad;
        public static final int gold_button_off_question=0x7f0200ae;
        public static final int gold_button_on=0x7f0200af;
        public static final int gold_button_on_question=0x7f0200b0;
        public static final int gold_frame_avatar=0x7f0200b1;
        public static final int gold_frame_question=0x7f0200b2;
        public static final int golden_brick0=0x7f0200b3;
        public static final int golden_brick1=0x7f0200b4;
        public static final int golden_brick2=0x7f0200b5;
        public static final int golden_brick3=0x7f0200b6;
        public static final int golden_brick4=0x7f0200b7;
        public static final int golden_brick5=0x7f0200b8;
        public static final int golden_brick6=0x7f0200b9;
        public static final int golden_brick7=0x7f0200ba;
        public static final int golden_brick8=0x7f0200bb;
        public static final int golden_brick9=0x7f0200bc;
        public static final int golden_reward=0x7f0200bd;
        public static final int google_plus=0x7f0200be;
        public static final int green_building=0x7f0200bf;
        public static final int hand=0x7f0200c0;
        public static final int how_to_play=0x7f0200c1;
        public static final int ic_launcher=0x7f0200c2;
        public static final int item_grow_completed=0x7f0200c3;
        public static final int item_under_construction0=0x7f0200c4;
        public static final int item_under_construction1=0x7f0200c5;
        public static final int item_under_construction2=0x7f0200c6;
        public static final int item_under_construction3=0x7f0200c7;
        public static final int kiwi_logo=0x7f0200c8;
        public static final int left_zzz_0=0x7f0200c9;
        public static final int left_zzz_1=0x7f0200ca;
        public static final int left_zzz_10=0x7f0200cb;
        public static final int left_zzz_11=0x7f0200cc;
        public static final int left_zzz_12=0x7f0200cd;
        public static final int left_zzz_13=0x7f0200ce;
        public static final int left_zzz_14=0x7f0200cf;
        public static final int left_zzz_2=0x7f0200d0;
        public static final int left_zzz_3=0x7f0200d1;
        public static final int left_zzz_4=0x7f0200d2;
        public static final int left_zzz_5=0x7f0200d3;
        public static final int left_zzz_6=0x7f0200d4;
        public static final int left_zzz_7=0x7f0200d5;
        public static final int left_zzz_8=0x7f0200d6;
        public static final int left_zzz_9=0x7f0200d7;
        public static final int lights_off=0x7f0200d8;
        public static final int lights_on=0x7f0200d9;
        public static final int line_answer_box=0x7f0200da;
        public static final int line_question_box=0x7f0200db;
        public static final int locked_city=0x7f0200dc;
        public static final int locked_city_bg=0x7f0200dd;
        public static final int logo=0x7f0200de;
        public static final int logo_top_cardboard_x0_y0=0x7f0200df;
        public static final int mail_box_glow=0x7f0200e0;
        public static final int map_button_off=0x7f0200e1;
        public static final int map_button_on=0x7f0200e2;
        public static final int menu_x776_y1355=0x7f0200e3;
        public static final int message_box=0x7f0200e4;
        public static final int message_box_glow=0x7f0200e5;
        public static final int message_box_off=0x7f0200e6;
        public static final int message_box_on=0x7f0200e7;
        public static final int message_notification_glow=0x7f0200e8;
        public static final int message_notification_off=0x7f0200e9;
        public static final int mini_building=0x7f0200ea;
        public static final int miracle_dust0=0x7f0200eb;
        public static final int miracle_dust1=0x7f0200ec;
        public static final int miracle_dust10=0x7f0200ed;
        public static final int miracle_dust11=0x7f0200ee;
        public static final int miracle_dust12=0x7f0200ef;
        public static final int miracle_dust13=0x7f0200f0;
        public static final int miracle_dust2=0x7f0200f1;
        public static final int miracle_dust3=0x7f0200f2;
        public static final int miracle_dust4=0x7f0200f3;
        public static final int miracle_dust5=0x7f0200f4;
        public static final int miracle_dust6=0x7f0200f5;
        public static final int miracle_dust7=0x7f0200f6;
        public static final int miracle_dust8=0x7f0200f7;
        public static final int miracle_dust9=0x7f0200f8;
        public static final int mode_button=0x7f0200f9;
        public static final int move_hand=0x7f0200fa;
        public static final int move_off=0x7f0200fb;
        public static final int move_on=0x7f0200fc;
        public static final int move_selector=0x7f0200fd;
        public static final int mustaches=0x7f0200fe;
        public static final int mystery_box=0x7f0200ff;
        public static final int neighbors_back=0x7f020100;
        public static final int neighbors_front=0x7f020101;
        public static final int next_button_off=0x7f020102;
        public static final int next_button_on=0x7f020103;
        public static final int no_bricks_pic=0x7f020104;
        public static final int no_check=0x7f020105;
        public static final int notification_show=0x7f020106;
        public static final int orange_building=0x7f020107;
        public static final int our_partners=0x7f020108;
        public static final int paper_background=0x7f020109;
        public static final int paper_ball_animation_0=0x7f02010a;
        public static final int paper_ball_animation_1=0x7f02010b;
        public static final int paper_ball_animation_10=0x7f02010c;
        public static final int paper_ball_animation_2=0x7f02010d;
        public static final int paper_ball_animation_3=0x7f02010e;
        public static final int paper_ball_animation_4=0x7f02010f;
        public static final int paper_ball_animation_5=0x7f020110;
        public static final int paper_ball_animation_6=0x7f020111;
        public static final int paper_ball_animation_7=0x7f020112;
        public static final int paper_ball_animation_8=0x7f020113;
        public static final int paper_ball_animation_9=0x7f020114;
        public static final int picture_frame_city=0x7f020115;
        public static final int picture_frame_setting=0x7f020116;
        public static final int picture_frame_x651_y108=0x7f020117;
        public static final int pirate=0x7f020118;
        public static final int place_for_items=0x7f020119;
        public static final int place_off=0x7f02011a;
        public static final int place_on=0x7f02011b;
        public static final int place_selector=0x7f02011c;
        public static final int plant_popview_background=0x7f02011d;
        public static final int plant_something=0x7f02011e;
        public static final int play_glow=0x7f02011f;
        public static final int play_off=0x7f020120;
        public static final int play_on=0x7f020121;
        public static final int progress=0x7f020122;
        public static final int progress_bg=0x7f020123;
        public static final int progressbar_style=0x7f020124;
        public static final int question_box_bottom=0x7f020125;
        public static final int question_box_middle=0x7f020126;
        public static final int question_box_top=0x7f020127;
        public static final int question_opening_animation_0=0x7f020128;
        public static final int question_opening_animation_1=0x7f020129;
        public static final int question_opening_animation_10=0x7f02012a;
        public static final int question_opening_animation_2=0x7f02012b;
        public static final int question_opening_animation_3=0x7f02012c;
        public static final int question_opening_animation_4=0x7f02012d;
        public static final int question_opening_animation_5=0x7f02012e;
        public static final int question_opening_animation_6=0x7f02012f;
        public static final int question_opening_animation_7=0x7f020130;
        public static final int question_opening_animation_8=0x7f020131;
        public static final int question_opening_animation_9=0x7f020132;
        public static final int questopia_icon=0x7f020133;
        public static final int quirk=0x7f020134;
        public static final int record_background=0x7f020135;
        public static final int record_foreground=0x7f020136;
        public static final int red_building=0x7f020137;
        public static final int reward_flag=0x7f020138;
        public static final int right_zzz_0=0x7f020139;
        public static final int right_zzz_1=0x7f02013a;
        public static final int right_zzz_10=0x7f02013b;
        public static final int right_zzz_11=0x7f02013c;
        public static final int right_zzz_12=0x7f02013d;
        public static final int right_zzz_13=0x7f02013e;
        public static final int right_zzz_14=0x7f02013f;
        public static final int right_zzz_2=0x7f020140;
        public static final int right_zzz_3=0x7f020141;
        public static final int right_zzz_4=0x7f020142;
        public static final int right_zzz_5=0x7f020143;
        public static final int right_zzz_6=0x7f020144;
        public static final int right_zzz_7=0x7f020145;
        public static final int right_zzz_8=0x7f020146;
        public static final int right_zzz_9=0x7f020147;
        public static final int selection=0x7f020148;
        public static final int send_gift=0x7f020149;
        public static final int setings_button_off_x765_y1672=0x7f02014a;
        public static final int setings_button_on_x765_y1672=0x7f02014b;
        public static final int settings_button_off_city=0x7f02014c;
        public static final int settings_button_on_city=0x7f02014d;
        public static final int share_off=0x7f02014e;
        public static final int share_on=0x7f02014f;
        public static final int shelf=0x7f020150;
        public static final int ship=0x7f020151;
        public static final int skip_off=0x7f020152;
        public static final int skip_on=0x7f020153;
        public static final int slice=0x7f020154;
        public static final int spam=0x7f020155;
        public static final int sparkly=0x7f020156;
        public static final int speech_bubble=0x7f020157;
        public static final int speech_bubble_glow=0x7f020158;
        public static final int spin_again_off=0x7f020159;
        public static final int spin_again_on=0x7f02015a;
        public static final int spin_button_glow=0x7f02015b;
        public static final int spin_button_off=0x7f02015c;
        public static final int spin_button_on=0x7f02015d;
        public static final int spin_the_wheel=0x7f02015e;
        public static final int still_waiting=0x7f02015f;
        public static final int story1=0x7f020160;
        public static final int story2=0x7f020161;
        public static final int story3=0x7f020162;
        public static final int story4=0x7f020163;
        public static final int submit_button_off=0x7f020164;
        public static final int submit_button_on=0x7f020165;
        public static final int talking_button_off=0x7f020166;
        public static final int talking_button_on=0x7f020167;
        public static final int tasklabels=0x7f020168;
        public static final int tex_box=0x7f020169;
        public static final int time_bar=0x7f02016a;
        public static final int top_cardboard=0x7f02016b;
        public static final int top_cardboard_friendlist=0x7f02016c;
        public static final int top_cardboard_question=0x7f02016d;
        public static final int top_cartboard_story=0x7f02016e;
        public static final int top_player=0x7f02016f;
        public static final int tower_glow=0x7f020170;
        public static final int tower_glow_small=0x7f020171;
        public static final int transparent_drawable=0x7f020185;
        public static final int tropical=0x7f020172;
        public static final int truck=0x7f020173;
        public static final int tutorial_hand=0x7f020174;
        public static final int tutorial_paper=0x7f020175;
        public static final int unchaind=0x7f020176;
        public static final int uncheck_all_off=0x7f020177;
        public static final int uncheck_all_on=0x7f020178;
        public static final int warehouse_off=0x7f020179;
        public static final int warehouse_on=0x7f02017a;
        public static final int warehouse_selector=0x7f02017b;
        public static final int warehouse_top_cardboard=0x7f02017c;
        public static final int wcc1=0x7f02017d;
        public static final int wcc2=0x7f02017e;
        public static final int welcome=0x7f02017f;
        public static final int welcome_to_warehouse=0x7f020180;
        public static final int wheel=0x7f020181;
        public static final int wrong_answer=0x7f020182;
        public static final int yellow_building=0x7f020183;
    }
    public static final class id {
        public static final int East=0x7f080005;
        public static final int LinearLayout01=0x7f08007c;
        public static final int North=0x7f080008;
        public static final int South=0x7f080006;
        public static final int West=0x7f080007;
        public static final int action_settings=0x7f08008e;
        public static final int allPlayButton=0x7f080021;
        public static final int allPlayGameCoinAnimation=0x7f08001b;
        public static final int allPlayGameLineBottomView=0x7f08001a;
        public static final int allPlayGameLineTopView=0x7f080019;
        public static final int allPlayGameLineView1=0x7f080017;
        public static final int allPlayGameLineView2=0x7f080018;
        public static final int allPlayView=0x7f080015;
        public static final int allPlayWinnerView=0x7f08001f;
        public static final int areaListView=0x7f080051;
        public static final int area_adornment=0x7f08000a;
        public static final int area_tower=0x7f080009;
        public static final int bottomView=0x7f080041;
        public static final int brickShopView=0x7f080022;
        public static final int btn=0x7f08005a;
        public static final int btnAskFriends=0x7f080060;
        public static final int btnBuyWithGold=0x7f080062;
        public static final int btnBuyWithMoney=0x7f080061;
        public static final int btnClose=0x7f080024;
        public static final int btnFacebookLogin=0x7f080046;
        public static final int btnGooglePlusLogin=0x7f080047;
        public static final int btnLeft=0x7f08004f;
        public static final int btnMid=0x7f08004e;
        public static final int btnMove=0x7f080084;
        public static final int btnOk=0x7f080054;
        public static final int btnPlace=0x7f080085;
        public static final int btnRight=0x7f080050;
        public static final int btnWareHouse=0x7f080083;
        public static final int characterListView=0x7f080043;
        public static final int chooseQuestionPotraitView=0x7f080068;
        public static final int circleView=0x7f08001e;
        public static final int cityBackground1=0x7f08000d;
        public static final int cityBackground2=0x7f08000e;
        public static final int cityLayout=0x7f08000c;
        public static final int cityPotraitView=0x7f08000f;
        public static final int cityTopAndBottomView=0x7f080011;
        public static final int collectRewardAnimation=0x7f080028;
        public static final int collectRewardCoinAnimation=0x7f08002a;
        public static final int collectRewardView=0x7f080029;
        public static final int com_facebook_login_activity_progress_bar=0x7f08002d;
        public static final int com_facebook_picker_activity_circle=0x7f08002c;
        public static final int com_facebook_picker_checkbox=0x7f08002f;
        public static final int com_facebook_picker_checkbox_stub=0x7f080033;
        public static final int com_facebook_picker_divider=0x7f080037;
        public static final int com_facebook_picker_done_button=0x7f080036;
        public static final int com_facebook_picker_image=0x7f080030;
        public static final int com_facebook_picker_list_section_header=0x7f080034;
        public static final int com_facebook_picker_list_view=0x7f08002b;
        public static final int com_facebook_picker_profile_pic_stub=0x7f080031;
        public static final int com_facebook_picker_row_activity_circle=0x7f08002e;
        public static final int com_facebook_picker_search_text=0x7f08003c;
        public static final int com_facebook_picker_title=0x7f080032;
        public static final int com_facebook_picker_title_bar=0x7f080039;
        public static final int com_facebook_picker_title_bar_stub=0x7f080038;
        public static final int com_facebook_picker_top_bar=0x7f080035;
        public static final int com_facebook_search_bar_view=0x7f08003b;
        public static final int com_facebook_usersettingsfragment_login_button=0x7f08003f;
        public static final int com_facebook_usersettingsfragment_logo_image=0x7f08003d;
        public static final int com_facebook_usersettingsfragment_profile_name=0x7f08003e;
        public static final int counterView=0x7f080080;
        public static final int createGameTopView=0x7f080040;
        public static final int customViewPager=0x7f08007b;
        public static final int dailyPlayComboView=0x7f080049;
        public static final int decorationsListView=0x7f080087;
        public static final int editBoxView=0x7f080016;
        public static final int editSearch=0x7f08005b;
        public static final int fbFriendItemView=0x7f080059;
        public static final int friendListView=0x7f080042;
        public static final int gifView=0x7f080013;
        public static final int handClickAnimation=0x7f08008c;
        public static final int horizontal=0x7f080004;
        public static final int howToPlayView=0x7f08006a;
        public static final int itemView=0x7f080012;
        public static final int ivBackGround=0x7f080023;
        public static final int ivCheck=0x7f08001c;
        public static final int ivDust=0x7f080082;
        public static final int ivFriend1=0x7f08005e;
        public static final int ivFriend2=0x7f08005d;
        public static final int ivFriend3=0x7f08005f;
        public static final int ivItem=0x7f08004b;
        public static final int ivItem1=0x7f080088;
        public static final int ivItem2=0x7f080089;
        public static final int ivItem3=0x7f08008a;
        public static final int ivItem4=0x7f08008b;
        public static final int ivLogo=0x7f08006b;
        public static final int ivPortrait=0x7f08000b;
        public static final int ivProfile=0x7f080056;
        public static final int large=0x7f080002;
        public static final int ll1=0x7f080026;
        public static final int ll2=0x7f080027;
        public static final int mapTopAndBottomView=0x7f080020;
        public static final int menu_settings=0x7f08008d;
        public static final int messageBottomView=0x7f08006f;
        public static final int messageItemView=0x7f080072;
        public static final int messageListView=0x7f080071;
        public static final int messageTopView=0x7f08006e;
        public static final int moreGamesView=0x7f080073;
        public static final int normal=0x7f080001;
        public static final int notificationView=0x7f080069;
        public static final int optionA=0x7f080064;
        public static final int optionB=0x7f080065;
        public static final int optionC=0x7f080066;
        public static final int optionD=0x7f080067;
        public static final int picker_subtitle=0x7f08003a;
        public static final int privacyPolicyPageView=0x7f080074;
        public static final int progressView=0x7f080014;
        public static final int questionProgress=0x7f08007a;
        public static final int questionView=0x7f080063;
        public static final int re=0x7f080045;
        public static final int reButtons=0x7f08004a;
        public static final int reFriends=0x7f08005c;
        public static final int reItem=0x7f080079;
        public static final int reLogin=0x7f080044;
        public static final int settingPageView=0x7f080078;
        public static final int slotmachine=0x7f080076;
        public static final int slotmachineCoverView=0x7f080077;
        public static final int small=0x7f080000;
        public static final int splashView=0x7f08007d;
        public static final int storyView1=0x7f08007e;
        public static final int storyView2=0x7f08007f;
        public static final int tvAreaName=0x7f08001d;
        public static final int tvCharacter=0x7f080055;
        public static final int tvDustDes=0x7f080081;
        public static final int tvGrowingTime=0x7f08004c;
        public static final int tvInfo=0x7f080058;
        public static final int tvItemDes=0x7f08004d;
        public static final int tvItemName=0x7f080025;
        public static final int tvLogin=0x7f08006c;
        public static final int tvLoginLater=0x7f08006d;
        public static final int tvMessage=0x7f080053;
        public static final int tvName=0x7f080057;
        public static final int tvNoMessage=0x7f080070;
        public static final int tvReturnToMap=0x7f080048;
        public static final int tvTitle=0x7f080052;
        public static final int vPager=0x7f080010;
        public static final int vertical=0x7f080003;
        public static final int wareHouseView=0x7f080086;
        public static final int webView=0x7f080075;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int all_play_game_answer_activity=0x7f030001;
        public static final int all_play_game_line_activity=0x7f030002;
        public static final int area_item=0x7f030003;
        public static final int area_map_activity=0x7f030004;
        public static final int brick_shop_activity=0x7f030005;
        public static final int character_textview=0x7f030006;
        public static final int choose_locations_view=0x7f030007;
        public static final int collect_reward_page_activity=0x7f030008;
        public static final int com_facebook_friendpickerfragment=0x7f030009;
        public static final int com_facebook_login_activity_layout=0x7f03000a;
        public static final int com_facebook_picker_activity_circle_row=0x7f03000b;
        public static final int com_facebook_picker_checkbox=0x7f03000c;
        public static final int com_facebook_picker_image=0x7f03000d;
        public static final int com_facebook_picker_list_row=0x7f03000e;
        public static final int com_facebook_picker_list_section_header=0x7f03000f;
        public static final int com_facebook_picker_search_box=0x7f030010;
        public static final int com_facebook_picker_title_bar=0x7f030011;
        public static final int com_facebook_picker_title_bar_stub=0x7f030012;
        public static final int com_facebook_placepickerfragment=0x7f030013;
        public static final int com_facebook_placepickerfragment_list_row=0x7f030014;
        public static final int com_facebook_search_bar_layout=0x7f030015;
        public static final int com_facebook_usersettingsfragment=0x7f030016;
        public static final int create_game_activity=0x7f030017;
        public static final int daily_play_combo_dialog=0x7f030018;
        public static final int dialog_box_view=0x7f030019;
        public static final int error_code_dialog=0x7f03001a;
        public static final int facebook_friend_item=0x7f03001b;
        public static final int fb_friend_item=0x7f03001c;
        public static final int friends_search=0x7f03001d;
        public static final int get_item_dialog=0x7f03001e;
        public static final int guess_activity=0x7f03001f;
        public static final int how_to_play_activity=0x7f030020;
        public static final int login_activity=0x7f030021;
        public static final int message_box_activity=0x7f030022;
        public static final int message_item=0x7f030023;
        public static final int more_games_activity=0x7f030024;
        public static final int no_bricks_dialog=0x7f030025;
        public static final int privacy_policy_page_activity=0x7f030026;
        public static final int select_questions_activity=0x7f030027;
        public static final int setting_page_activity=0x7f030028;
        public static final int show_message_dialog=0x7f030029;
        public static final int show_waiting_towers=0x7f03002a;
        public static final int speed_build_game_answer_activity=0x7f03002b;
        public static final int speed_build_game_line_activity=0x7f03002c;
        public static final int splash=0x7f03002d;
        public static final int story_activity=0x7f03002e;
        public static final int use_dust_box=0x7f03002f;
        public static final int using_decoration_popview=0x7f030030;
        public static final int warehouse_activity=0x7f030031;
        public static final int warehouse_adapter=0x7f030032;
        public static final int watch_activity=0x7f030033;
    }
    public static final class menu {
        public static final int activity_main=0x7f0c0000;
        public static final int main=0x7f0c0001;
    }
    public static final class raw {
        public static final int sfx100_street_sound=0x7f050000;
        public static final int sfx101_sparkle_sound=0x7f050001;
        public static final int sfx102_earn_bricks_sound=0x7f050002;
        public static final int sfx103_earn_final_brick_sound=0x7f050003;
        public static final int sfx104_slot_machine_sound=0x7f050004;
        public static final int sfx105_normal_button_sound=0x7f050005;
        public static final int sfx106_special_button_sound=0x7f050006;
        public static final int sfx107_send_a_game_or_gift=0x7f050007;
        public static final int sfx108_correct_answer=0x7f050008;
        public static final int sfx109_incorrect_answer=0x7f050009;
        public static final int sfx110_all_answers_wrong=0x7f05000a;
        public static final int sfx111_enter_rewards_page_negative=0x7f05000b;
        public static final int sfx112_enter_rewards_page_positive=0x7f05000c;
        public static final int sfx114_swipe_city_page_left_or_right=0x7f05000d;
        public static final int sfx115_building_grows=0x7f05000e;
        public static final int sfx116_questopia_main_loop_song=0x7f05000f;
        public static final int sfx117_miracle_dust=0x7f050010;
        public static final int sfx118_wipe_globes_map_page=0x7f050011;
        public static final int sfx119_shelf_moving_warehouse_page=0x7f050012;
        public static final int sfx120_story1=0x7f050013;
        public static final int sfx120_story2=0x7f050014;
        public static final int sfx121_story3=0x7f050015;
        public static final int sfx122_story4=0x7f050016;
        public static final int sfx123_crumpling_paper_sound=0x7f050017;
        public static final int sfx124_opening_paper_sound=0x7f050018;
        public static final int sfx125_enter_home=0x7f050019;
        public static final int sfx126_enter_chinatown=0x7f05001a;
        public static final int sfx127_enter_mustache_land=0x7f05001b;
        public static final int sfx128_enter_tropical_paradise=0x7f05001c;
        public static final int sfx129_enter_antartica=0x7f05001d;
        public static final int sfx130_enter_pirates_land=0x7f05001e;
    }
    public static final class string {
        public static final int GB3100001=0x7f0600cb;
        public static final int GB3103201=0x7f0600cc;
        public static final int GB3103202=0x7f0600cd;
        public static final int GB3103203=0x7f0600ce;
        public static final int GB3103204=0x7f0600cf;
        public static final int GB3103205=0x7f0600d0;
        public static final int GB3103206=0x7f0600d1;
        public static final int GB3103207=0x7f0600d2;
        public static final int GB3103208=0x7f0600d3;
        public static final int GB3103209=0x7f0600d4;
        public static final int GB3103210=0x7f0600d5;
        public static final int GB3103211=0x7f0600d6;
        public static final int GB3103212=0x7f0600d7;
        public static final int GB3103213=0x7f0600d8;
        public static final int GB3103214=0x7f0600d9;
        public static final int GB3103215=0x7f0600da;
        public static final int GB3103216=0x7f0600db;
        public static final int GB3103217=0x7f0600dc;
        public static final int GB3103218=0x7f0600dd;
        public static final int GB3103219=0x7f0600de;
        public static final int GB3103220=0x7f0600df;
        public static final int GB3103221=0x7f0600e0;
        public static final int GB3103222=0x7f0600e1;
        public static final int GB3103223=0x7f0600e2;
        public static final int GB3103224=0x7f0600e3;
        public static final int GB3103225=0x7f0600e4;
        public static final int GB3103226=0x7f0600e5;
        public static final int GB3103227=0x7f0600e6;
        public static final int GB3103228=0x7f0600e7;
        public static final int GB3103229=0x7f0600e8;
        public static final int GB3103230=0x7f0600e9;
        public static final int GB3103231=0x7f0600ea;
        public static final int GB3103232=0x7f0600eb;
        public static final int GB3103233=0x7f0600ec;
        public static final int GB3103234=0x7f0600ed;
        public static final int GB3103235=0x7f0600ee;
        public static final int GB3105101=0x7f0600ef;
        public static final int GB3105102=0x7f0600f0;
        public static final int GB3105103=0x7f0600f1;
        public static final int GB3105104=0x7f0600f2;
        public static final int GB3105105=0x7f0600f3;
        public static final int GB3105106=0x7f0600f4;
        public static final int GB3105107=0x7f0600f5;
        public static final int GB3105109=0x7f0600f6;
        public static final int GB3105110=0x7f0600f7;
        public static final int GB3105111=0x7f0600f8;
        public static final int GB3105112=0x7f0600f9;
        public static final int GB3105113=0x7f0600fa;
        public static final int GB3105114=0x7f0600fb;
        public static final int GB3105115=0x7f0600fc;
        public static final int GB3105116=0x7f0600fd;
        public static final int GB3105117=0x7f0600fe;
        public static final int GB3105118=0x7f0600ff;
        public static final int GB3105119=0x7f060100;
        public static final int GB3105120=0x7f060101;
        public static final int GB3105121=0x7f060102;
        public static final int GB3105122=0x7f060103;
        public static final int GB3105123=0x7f060104;
        public static final int GB3105124=0x7f060105;
        public static final int GB3105125=0x7f060106;
        public static final int GB3105126=0x7f060107;
        public static final int GB3105127=0x7f060108;
        public static final int GB3105128=0x7f060109;
        public static final int GB3105129=0x7f06010a;
        public static final int GB3105130=0x7f06010b;
        public static final int GB3105131=0x7f06010c;
        public static final int GB3105132=0x7f06010d;
        public static final int GB3105133=0x7f06010e;
        public static final int GB3105134=0x7f06010f;
        public static final int GB3105135=0x7f060110;
        public static final int GB3105136=0x7f060111;
        public static final int GB3105137=0x7f060112;
        public static final int GB3105138=0x7f060113;
        public static final int GB3105139=0x7f060114;
        public static final int GB3105140=0x7f060115;
        public static final int GB3105141=0x7f060116;
        public static final int GB3105142=0x7f060117;
        public static final int GB3105143=0x7f060118;
        public static final int GB3105144=0x7f060119;
        public static final int GB3105145=0x7f06011a;
        public static final int GB3105146=0x7f06011b;
        public static final int GB3105147=0x7f06011c;
        public static final int GB3105148=0x7f06011d;
        public static final int GB3105149=0x7f06011e;
        public static final int GB3105150=0x7f06011f;
        public static final int action_settings=0x7f060025;
        public static final int agree=0x7f060075;
        public static final int answer_cannot_be_empty=0x7f060049;
        public static final int answer_these_questions=0x7f060035;
        public static final int app_coming_soon=0x7f060094;
        public static final int app_name=0x7f060000;
        public static final int app_update_url=0x7f060147;
        public static final int are_you_sure_leave_questopia=0x7f06007b;
        public static final int area_unlock_requirement=0x7f0600b3;
        public static final int ask_friends=0x7f060051;
        public static final int better_version_available=0x7f060004;
        public static final int buy=0x7f060053;
        public static final int buy_for_gold=0x7f0600b0;
        public static final int buy_with_gold=0x7f060052;
        public static final int cancel=0x7f06003c;
        public static final int car_gold_bricks=0x7f060097;
        public static final int case_gold_bricks=0x7f060099;
        public static final int cheat=0x7f0600ad;
        public static final int cheat_message=0x7f0600ac;
        public static final int cheat_title=0x7f0600ab;
        public static final int check_and_try_again=0x7f06002b;
        public static final int check_your_connection=0x7f06002a;
        public static final int choose_a_location=0x7f06005b;
        public static final int choose_a_spot=0x7f060061;
        public static final int close=0x7f0600ca;
        public static final int collect=0x7f0600c4;
        public static final int com_facebook_choose_friends=0x7f06001b;
        public static final int com_facebook_dialogloginactivity_ok_button=0x7f06000c;
        public static final int com_facebook_internet_permission_error_message=0x7f06001f;
        public static final int com_facebook_internet_permission_error_title=0x7f06001e;
        public static final int com_facebook_loading=0x7f06001d;
        public static final int com_facebook_loginview_cancel_action=0x7f060012;
        public static final int com_facebook_loginview_log_in_button=0x7f06000e;
        public static final int com_facebook_loginview_log_out_action=0x7f060011;
        public static final int com_facebook_loginview_log_out_button=0x7f06000d;
        public static final int com_facebook_loginview_logged_in_as=0x7f06000f;
        public static final int com_facebook_loginview_logged_in_using_facebook=0x7f060010;
        public static final int com_facebook_logo_content_description=0x7f060013;
        public static final int com_facebook_nearby=0x7f06001c;
        public static final int com_facebook_picker_done_button_text=0x7f06001a;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format=0x7f060018;
        public static final int com_facebook_placepicker_subtitle_format=0x7f060017;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format=0x7f060019;
        public static final int com_facebook_requesterror_password_changed=0x7f060022;
        public static final int com_facebook_requesterror_permissions=0x7f060024;
        public static final int com_facebook_requesterror_reconnect=0x7f060023;
        public static final int com_facebook_requesterror_relogin=0x7f060021;
        public static final int com_facebook_requesterror_web_login=0x7f060020;
        public static final int com_facebook_usersettingsfragment_log_in_button=0x7f060014;
        public static final int com_facebook_usersettingsfragment_logged_in=0x7f060015;
        public static final int com_facebook_usersettingsfragment_not_logged_in=0x7f060016;
        public static final int come_play_questopia=0x7f06008f;
        public static final int confirm_your_purchase=0x7f060057;
        public static final int congrats=0x7f0600a5;
        public static final int contact_us=0x7f060086;
        public static final int daily_play_combo=0x7f06002d;
        public static final int decoration_as_prize=0x7f0600a6;
        public static final int delete=0x7f060078;
        public static final int delete_game=0x7f0600aa;
        public static final int delete_message=0x7f06006c;
        public static final int did_not_select_answer=0x7f060036;
        public static final int dlg102_body=0x7f0600a2;
        public static final int dlg102_title=0x7f0600a1;
        public static final int dlg109_body=0x7f0600b7;
        public static final int dlg109_button2=0x7f0600b8;
        public static final int dlg109_title=0x7f0600b6;
        public static final int dlg110_body=0x7f0600bd;
        public static final int dlg110_button=0x7f0600be;
        public static final int dlg110_title=0x7f0600bc;
        public static final int dlg201_body=0x7f060042;
        public static final int dlg201_title=0x7f060041;
        public static final int dlg509_body=0x7f0600c6;
        public static final int dlg509_title=0x7f0600c5;
        public static final int dlg510_body=0x7f0600ba;
        public static final int dlg510_button=0x7f0600bb;
        public static final int dlg510_title=0x7f0600b9;
        public static final int dlg_e103_body=0x7f0600c1;
        public static final int dlg_e103_button1=0x7f0600c2;
        public static final int dlg_e107_body=0x7f0600c3;
        public static final int do_you_want_to_buy=0x7f060058;
        public static final int dust_des=0x7f06005d;
        public static final int enter_button=0x7f060126;
        public static final int error_config=0x7f0600c7;
        public static final int error_default_body=0x7f0600c9;
        public static final int error_title=0x7f0600c8;
        public static final int fine=0x7f0600b4;
        public static final int first_answer_complete=0x7f060129;
        public static final int first_answer_question=0x7f060128;
        public static final int first_get_game_in_warehouse=0x7f060135;
        public static final int first_get_tree_gift=0x7f060137;
        public static final int first_get_voice=0x7f060136;
        public static final int first_guess_body=0x7f06012e;
        public static final int first_guess_title=0x7f06012d;
        public static final int first_place_can_grow_decoration=0x7f06013f;
        public static final int first_place_decoration=0x7f06013b;
        public static final int first_puchase_base_house_body=0x7f060125;
        public static final int first_puchase_base_house_title=0x7f060124;
        public static final int first_reminder_decoration_body=0x7f060139;
        public static final int first_reminder_decoration_title=0x7f060138;
        public static final int first_send_voice=0x7f06012c;
        public static final int first_tap_all_play_join_body=0x7f060130;
        public static final int first_tap_all_play_join_title=0x7f06012f;
        public static final int first_tap_all_play_match_body=0x7f060132;
        public static final int first_tap_all_play_match_title=0x7f060131;
        public static final int first_tap_give_it_body=0x7f060141;
        public static final int first_tap_give_it_title=0x7f060140;
        public static final int first_tap_spin_again_body=0x7f060121;
        public static final int first_tap_spin_again_button1=0x7f060122;
        public static final int first_tap_spin_again_button2=0x7f060123;
        public static final int first_tap_spin_again_title=0x7f060120;
        public static final int first_to_warehouse_body=0x7f060134;
        public static final int first_to_warehouse_title=0x7f060133;
        public static final int first_watch_body=0x7f06012b;
        public static final int first_watch_title=0x7f06012a;
        public static final int friend_need_help=0x7f06006e;
        public static final int friend_send_you_a_present=0x7f06006d;
        public static final int friends_have_answered_your_questions=0x7f060046;
        public static final int get_chinatown=0x7f0600af;
        public static final int get_free_by_asking_friends=0x7f060054;
        public static final int get_help_from_friend=0x7f060071;
        public static final int get_it=0x7f06004d;
        public static final int get_more=0x7f06004e;
        public static final int get_now=0x7f0600b1;
        public static final int get_num_of_bricks=0x7f0600a8;
        public static final int get_server_url=0x7f060148;
        public static final int give_gift_successfully=0x7f060059;
        public static final int give_it=0x7f060050;
        public static final int glorious=0x7f0600a9;
        public static final int growing_time=0x7f06005c;
        public static final int guess_friends_question=0x7f060034;
        public static final int hack_icon_url=0x7f060090;
        public static final int hello_world=0x7f060001;
        public static final int increase_purchasing_power=0x7f06009f;
        public static final int invite_friends_message=0x7f0600c0;
        public static final int invite_friends_title=0x7f0600bf;
        public static final int invite_unlock_item=0x7f06006f;
        public static final int item_ready=0x7f060074;
        public static final int join=0x7f06003e;
        public static final int later=0x7f060005;
        public static final int leave=0x7f06007c;
        public static final int leave_questopia=0x7f0600ae;
        public static final int level_14_to_21=0x7f06006a;
        public static final int like_being_poor=0x7f0600a0;
        public static final int line_all_the_answers=0x7f06004a;
        public static final int link_url=0x7f060091;
        public static final int login=0x7f060088;
        public static final int login_first_time=0x7f06009d;
        public static final int login_first_title=0x7f06009c;
        public static final int login_later=0x7f060028;
        public static final int logout=0x7f060087;
        public static final int match=0x7f060040;
        public static final int menu_settings=0x7f060002;
        public static final int more_games=0x7f060083;
        public static final int move_introduction=0x7f06013d;
        public static final int must_select_one_message=0x7f06006b;
        public static final int nice=0x7f0600a7;
        public static final int no=0x7f060043;
        public static final int no_messages=0x7f060079;
        public static final int no_network_info=0x7f060026;
        public static final int no_thanks=0x7f060009;
        public static final int no_way=0x7f0600a4;
        public static final int not_enough_gold_bricks=0x7f06009e;
        public static final int off=0x7f060092;
        public static final int ok=0x7f060008;
        public static final int okay_button=0x7f06013a;
        public static final int on=0x7f060093;
        public static final int one_number=0x7f060037;
        public static final int pick_a_friend=0x7f06007f;
        public static final int pick_an_area_to_start_game=0x7f060047;
        public static final int place_introduction=0x7f06013e;
        public static final int play=0x7f06007e;
        public static final int play_now=0x7f060127;
        public static final int playing_questopia_on_android=0x7f06008d;
        public static final int please_record=0x7f06002e;
        public static final int please_wait=0x7f06009b;
        public static final int privacy_policy=0x7f060089;
        public static final int purchase_with_bricks=0x7f060056;
        public static final int questopia_alert=0x7f060029;
        public static final int questopia_facebook_applicationId=0x7f060027;
        public static final int questopia_free=0x7f06008e;
        public static final int quit=0x7f060007;
        public static final int rate_app=0x7f06000b;
        public static final int rate_app_message=0x7f060143;
        public static final int rate_questopia=0x7f060144;
        public static final int reach_level_10=0x7f060066;
        public static final int reach_level_12=0x7f060068;
        public static final int reach_level_7=0x7f060063;
        public static final int reach_level_8=0x7f060064;
        public static final int receive=0x7f060077;
        public static final int receive_a_gift=0x7f060070;
        public static final int recorder=0x7f06002f;
        public static final int refuse=0x7f060076;
        public static final int remider_me_later=0x7f06000a;
        public static final int reminder_me_later=0x7f060145;
        public static final int replaceing_the_previous_recording=0x7f060031;
        public static final int request_failed=0x7f06005a;
        public static final int request_you_join_all_play=0x7f06004c;
        public static final int retry=0x7f06002c;
        public static final int return_to_map=0x7f060080;
        public static final int send=0x7f06007d;
        public static final int send_four_questions_message=0x7f060082;
        public static final int send_gift_message=0x7f060081;
        public static final int server_unable=0x7f060003;
        public static final int server_url=0x7f060146;
        public static final int ship_gold_bricks=0x7f060095;
        public static final int sound=0x7f060084;
        public static final int start_a_new_game=0x7f060060;
        public static final int start_new_games_in_locked_city=0x7f060142;
        public static final int story_introduction1=0x7f060038;
        public static final int story_introduction2=0x7f060039;
        public static final int story_introduction3=0x7f06003a;
        public static final int story_introduction4=0x7f06003b;
        public static final int support_android=0x7f06008c;
        public static final int sure=0x7f0600a3;
        public static final int system=0x7f060073;
        public static final int tap_to_play=0x7f06007a;
        public static final int tap_to_spin=0x7f060032;
        public static final int taps_chinatown_city_page=0x7f0600b5;
        public static final int taps_locked_city_page=0x7f0600b2;
        public static final int terms_of_service=0x7f06008a;
        public static final int text_chat_voice_recorder_too_short=0x7f060030;
        public static final int to_warehouse_introduction=0x7f06013c;
        public static final int tree=0x7f06003d;
        public static final int truck_gold_bricks=0x7f060096;
        public static final int type_your_answer_here=0x7f06004b;
        public static final int under_construction=0x7f06005f;
        public static final int unlock_condition=0x7f060055;
        public static final int up_to_level_12=0x7f060067;
        public static final int up_to_level_14=0x7f060069;
        public static final int up_to_level_7=0x7f060062;
        public static final int up_to_level_9=0x7f060065;
        public static final int update_now=0x7f060006;
        public static final int updating=0x7f06009a;
        public static final int url_add_item=0x7f060163;
        public static final int url_buy_item_by_coin=0x7f06015e;
        public static final int url_buy_item_by_money=0x7f06015f;
        public static final int url_confirm_ask=0x7f06015c;
        public static final int url_create_game=0x7f06014b;
        public static final int url_delete_game=0x7f060153;
        public static final int url_delete_item=0x7f060161;
        public static final int url_delete_message=0x7f060159;
        public static final int url_delete_or_confirm_message=0x7f06015a;
        public static final int url_download_guessvoice=0x7f060166;
        public static final int url_download_picture=0x7f060167;
        public static final int url_facebook_friends=0x7f06015d;
        public static final int url_get_advertisement=0x7f06014e;
        public static final int url_get_all_data=0x7f060149;
        public static final int url_get_game=0x7f06014a;
        public static final int url_get_guess_voice=0x7f060156;
        public static final int url_get_question=0x7f06014c;
        public static final int url_join_speed_build_game_answer=0x7f06014f;
        public static final int url_login=0x7f060158;
        public static final int url_logout=0x7f060165;
        public static final int url_post_card=0x7f060157;
        public static final int url_send_answer=0x7f06014d;
        public static final int url_send_ask_message=0x7f06015b;
        public static final int url_send_build_game_answer=0x7f060151;
        public static final int url_send_guess=0x7f060155;
        public static final int url_send_post_card=0x7f060154;
        public static final int url_send_speed_build_game_answer=0x7f060150;
        public static final int url_send_speed_build_game_line=0x7f060152;
        public static final int url_set_device=0x7f060164;
        public static final int url_update_item=0x7f060160;
        public static final int url_use_item=0x7f060162;
        public static final int use_it=0x7f06004f;
        public static final int using_dust_spend=0x7f06005e;
        public static final int waiting=0x7f06003f;
        public static final int waiting_for_you_to_play=0x7f060045;
        public static final int ware_house=0x7f060085;
        public static final int watch_friend_thinks=0x7f060033;
        public static final int we_also_produce=0x7f06008b;
        public static final int wheel_gold_bricks=0x7f060098;
        public static final int yes=0x7f060044;
        public static final int you_had_completed_the_game=0x7f060048;
        public static final int you_have_received_something=0x7f060072;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int BaseTheme1=0x7f070004;
        public static final int BaseTheme2=0x7f070005;
        public static final int BaseTheme3=0x7f070006;
        public static final int com_facebook_loginview_default_style=0x7f070002;
        public static final int com_facebook_loginview_silver_style=0x7f070003;
        public static final int dialog=0x7f070007;
        public static final int dialog2=0x7f070008;
        public static final int mypopwindow_anim_style=0x7f070009;
    }
    public static final class styleable {
        /** <p>Includes the following attributes:</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Attribute</th><th>Description</th></tr>
<tr><td><code>{@link #BottomView_bottomBackground com.dratavio.questopia:bottomBackground}</code></td><td></td></tr>
</table>
         */
        public static final int[] BottomView = {
            0x7f010024
        };
        public static final int BottomView_bottomBackground = 0;
        /**
          <p>Includes the following attributes:</p>
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #Circle_circleBackground com.dratavio.questopia:circleBackground}</code></td><td></td></tr>
          <tr><td><code>{@link #Circle_firstChildPosition com.dratavio.questopia:firstChildPosition}</code></td><td></td></tr>
          <tr><td><code>{@link #Circle_isRotating com.dratavio.questopia:isRotating}</code></td><td></td></tr>
          <tr><td><code>{@link #Circle_rotateToCenter com.dratavio.questopia:rotateToCenter}</code></td><td></td></tr>
          </table>
          @see #Circle_circleBackground
          @see #Circle_firstChildPosition
          @see #Circle_isRotating
          @see #Circle_rotateToCenter
       */
        public static final int[] Circle = {
            0x7f010018,
            0x7f010019,
            0x7f01001a,
            0x7f01001b
        };
        public static final int Circle_circleBackground = 0;
        public static final int Circle_firstChildPosition = 1;
        public static final int Circle_isRotating = 3;
        public static final int Circle_rotateToCenter = 2;
        /**  attribute of CircleImageView
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #CircleImageView_angle com.dratavio.questopia:angle}</code></td><td></td></tr>
           <tr><td><code>{@link #CircleImageView_areaId com.dratavio.questopia:areaId}</code></td><td></td></tr>
           <tr><td><code>{@link #CircleImageView_name com.dratavio.questopia:name}</code></td><td></td></tr>
           </table>
           @see #CircleImageView_angle
           @see #CircleImageView_areaId
           @see #CircleImageView_name
        */
        public static final int[] CircleImageView = {
            0x7f01001c,
            0x7f01001d,
            0x7f01001e
        };
        public static final int CircleImageView_angle = 1;
        public static final int CircleImageView_areaId = 2;
        public static final int CircleImageView_name = 0;
        /**
          <p>Includes the following attributes:</p>
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #House_base com.dratavio.questopia:base}</code></td><td></td></tr>
          <tr><td><code>{@link #House_floor com.dratavio.questopia:floor}</code></td><td></td></tr>
          <tr><td><code>{@link #House_floorNum com.dratavio.questopia:floorNum}</code></td><td></td></tr>
          <tr><td><code>{@link #House_index com.dratavio.questopia:index}</code></td><td></td></tr>
          </table>
          @see #House_base
          @see #House_floor
          @see #House_floorNum
          @see #House_index
         */
        public static final int[] House = {
            0x7f010014,
            0x7f010015,
            0x7f010016,
            0x7f010017
        };
        public static final int House_base = 0;
        public static final int House_floor = 1;
        public static final int House_floorNum = 2;
        public static final int House_index = 3;
        /**  attribute of PaperView
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #PaperView_drawableId com.dratavio.questopia:drawableId}</code></td><td></td></tr>
           <tr><td><code>{@link #PaperView_lastLocationX com.dratavio.questopia:lastLocationX}</code></td><td></td></tr>
           <tr><td><code>{@link #PaperView_locationX com.dratavio.questopia:locationX}</code></td><td></td></tr>
           <tr><td><code>{@link #PaperView_locationY com.dratavio.questopia:locationY}</code></td><td></td></tr>
           <tr><td><code>{@link #PaperView_optionIndex com.dratavio.questopia:optionIndex}</code></td><td></td></tr>
           </table>
           @see #PaperView_drawableId
           @see #PaperView_lastLocationX
           @see #PaperView_locationX
           @see #PaperView_locationY
           @see #PaperView_optionIndex
        */
        public static final int[] PaperView = {
            0x7f01001f,
            0x7f010020,
            0x7f010021,
            0x7f010022,
            0x7f010023
        };
        public static final int PaperView_drawableId = 4;
        public static final int PaperView_lastLocationX = 3;
        public static final int PaperView_locationX = 1;
        public static final int PaperView_locationY = 2;
        public static final int PaperView_optionIndex = 0;
        /**
          Attributes that can be used with a Workspace.
          <p>Includes the following attributes:</p>
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #Workspace_defaultScreen com.dratavio.questopia:defaultScreen}</code></td><td></td></tr>
          </table>
          @see #Workspace_defaultScreen
       */
        public static final int[] Workspace = {
            0x7f010013
        };
        public static final int Workspace_defaultScreen = 0;
        /**
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #com_facebook_friend_picker_fragment_multi_select com.dratavio.questopia:multi_select}</code></td><td></td></tr>
           </table>
           @see #com_facebook_friend_picker_fragment_multi_select
        */
        public static final int[] com_facebook_friend_picker_fragment = {
            0x7f010007
        };
        public static final int com_facebook_friend_picker_fragment_multi_select = 0;
        /**
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #com_facebook_login_view_confirm_logout com.dratavio.questopia:confirm_logout}</code></td><td></td></tr>
           <tr><td><code>{@link #com_facebook_login_view_fetch_user_info com.dratavio.questopia:fetch_user_info}</code></td><td></td></tr>
           <tr><td><code>{@link #com_facebook_login_view_login_text com.dratavio.questopia:login_text}</code></td><td></td></tr>
           <tr><td><code>{@link #com_facebook_login_view_logout_text com.dratavio.questopia:logout_text}</code></td><td></td></tr>
           </table>
           @see #com_facebook_login_view_confirm_logout
           @see #com_facebook_login_view_fetch_user_info
           @see #com_facebook_login_view_login_text
           @see #com_facebook_login_view_logout_text
        */
        public static final int[] com_facebook_login_view = {
            0x7f01000c,
            0x7f01000d,
            0x7f01000e,
            0x7f01000f
        };
        public static final int com_facebook_login_view_confirm_logout = 0;
        public static final int com_facebook_login_view_fetch_user_info = 1;
        public static final int com_facebook_login_view_login_text = 2;
        public static final int com_facebook_login_view_logout_text = 3;
        /**
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #com_facebook_picker_fragment_done_button_background com.dratavio.questopia:done_button_background}</code></td><td></td></tr>
           <tr><td><code>{@link #com_facebook_picker_fragment_done_button_text com.dratavio.questopia:done_button_text}</code></td><td></td></tr>
           <tr><td><code>{@link #com_facebook_picker_fragment_extra_fields com.dratavio.questopia:extra_fields}</code></td><td></td></tr>
           <tr><td><code>{@link #com_facebook_picker_fragment_show_pictures com.dratavio.questopia:show_pictures}</code></td><td></td></tr>
           <tr><td><code>{@link #com_facebook_picker_fragment_show_title_bar com.dratavio.questopia:show_title_bar}</code></td><td></td></tr>
           <tr><td><code>{@link #com_facebook_picker_fragment_title_bar_background com.dratavio.questopia:title_bar_background}</code></td><td></td></tr>
           <tr><td><code>{@link #com_facebook_picker_fragment_title_text com.dratavio.questopia:title_text}</code></td><td></td></tr>
           </table>
           @see #com_facebook_picker_fragment_done_button_background
           @see #com_facebook_picker_fragment_done_button_text
           @see #com_facebook_picker_fragment_extra_fields
           @see #com_facebook_picker_fragment_show_pictures
           @see #com_facebook_picker_fragment_show_title_bar
           @see #com_facebook_picker_fragment_title_bar_background
           @see #com_facebook_picker_fragment_title_text
        */
        public static final int[] com_facebook_picker_fragment = {
            0x7f010000,
            0x7f010001,
            0x7f010002,
            0x7f010003,
            0x7f010004,
            0x7f010005,
            0x7f010006
        };
        public static final int com_facebook_picker_fragment_done_button_background = 6;
        public static final int com_facebook_picker_fragment_done_button_text = 4;
        public static final int com_facebook_picker_fragment_extra_fields = 1;
        public static final int com_facebook_picker_fragment_show_pictures = 0;
        public static final int com_facebook_picker_fragment_show_title_bar = 2;
        public static final int com_facebook_picker_fragment_title_bar_background = 5;
        public static final int com_facebook_picker_fragment_title_text = 3;
        /**
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #com_facebook_place_picker_fragment_radius_in_meters com.dratavio.questopia:radius_in_meters}</code></td><td></td></tr>
           <tr><td><code>{@link #com_facebook_place_picker_fragment_results_limit com.dratavio.questopia:results_limit}</code></td><td></td></tr>
           <tr><td><code>{@link #com_facebook_place_picker_fragment_search_text com.dratavio.questopia:search_text}</code></td><td></td></tr>
           <tr><td><code>{@link #com_facebook_place_picker_fragment_show_search_box com.dratavio.questopia:show_search_box}</code></td><td></td></tr>
           </table>
           @see #com_facebook_place_picker_fragment_radius_in_meters
           @see #com_facebook_place_picker_fragment_results_limit
           @see #com_facebook_place_picker_fragment_search_text
           @see #com_facebook_place_picker_fragment_show_search_box
        */
        public static final int[] com_facebook_place_picker_fragment = {
            0x7f010008,
            0x7f010009,
            0x7f01000a,
            0x7f01000b
        };
        public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
        public static final int com_facebook_place_picker_fragment_results_limit = 1;
        public static final int com_facebook_place_picker_fragment_search_text = 2;
        public static final int com_facebook_place_picker_fragment_show_search_box = 3;
        /**
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #com_facebook_profile_picture_view_is_cropped com.dratavio.questopia:is_cropped}</code></td><td></td></tr>
           <tr><td><code>{@link #com_facebook_profile_picture_view_preset_size com.dratavio.questopia:preset_size}</code></td><td></td></tr>
           </table>
           @see #com_facebook_profile_picture_view_is_cropped
           @see #com_facebook_profile_picture_view_preset_size
        */
        public static final int[] com_facebook_profile_picture_view = {
            0x7f010010,
            0x7f010011
        };
        public static final int com_facebook_profile_picture_view_is_cropped = 1;
        public static final int com_facebook_profile_picture_view_preset_size = 0;
    }
}
