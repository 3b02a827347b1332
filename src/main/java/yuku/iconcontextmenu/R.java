package yuku.iconcontextmenu;

public final class R {
    public static final class anim {
        public static final int scale_from_center=0x7f040000;
        public static final int scale_to_center=0x7f040001;
        public static final int slide_from_bottom=0x7f040002;
        public static final int slide_from_right=0x7f040003;
        public static final int slide_to_bottom=0x7f040004;
        public static final int slide_to_left=0x7f040005;
        public static final int slide_to_right=0x7f040006;
        public static final int stub=0x7f040007;
    }
    public static final class attr {
        public static final int centered=0x7f010002;
        public static final int circlePageIndicatorStyle=0x7f010000;
        public static final int clipPadding=0x7f010009;
        public static final int fillColor=0x7f010003;
        public static final int footerColor=0x7f01000a;
        public static final int footerIndicatorHeight=0x7f01000d;
        public static final int footerIndicatorStyle=0x7f01000c;
        public static final int footerIndicatorUnderlinePadding=0x7f01000e;
        public static final int footerLineHeight=0x7f01000b;
        public static final int footerPadding=0x7f01000f;
        public static final int orientation=0x7f010004;
        public static final int radius=0x7f010005;
        public static final int selectedBold=0x7f010011;
        public static final int selectedColor=0x7f010010;
        public static final int snap=0x7f010006;
        public static final int strokeColor=0x7f010007;
        public static final int strokeWidth=0x7f010008;
        public static final int textColor=0x7f010012;
        public static final int textSize=0x7f010013;
        public static final int titlePadding=0x7f010014;
        public static final int titlePageIndicatorStyle=0x7f010001;
        public static final int topPadding=0x7f010015;
    }
    public static final class bool {
        public static final int default_circle_indicator_centered=0x7f070000;
        public static final int default_circle_indicator_snap=0x7f070001;
        public static final int default_title_indicator_selected_bold=0x7f070002;
        public static final int ga_auto_activity_tracking=0x7f070005;
        public static final int ga_debug=0x7f070003;
        public static final int ga_dryRun=0x7f070004;
    }
    public static final class color {
        public static final int blackDark=0x7f08001e;
        public static final int blackLight=0x7f08001c;
        public static final int blackMid=0x7f08001d;
        public static final int blueDark=0x7f080016;
        public static final int blueDarker=0x7f080017;
        public static final int blueLight=0x7f080013;
        public static final int blueMid=0x7f080015;
        public static final int blueMidLight=0x7f080014;
        public static final int darkBlueDark=0x7f080019;
        public static final int darkBlueDarker=0x7f08001b;
        public static final int darkBlueLight=0x7f080018;
        public static final int darkBlueMid=0x7f08001a;
        public static final int default_circle_indicator_fill_color=0x7f080000;
        public static final int default_circle_indicator_stroke_color=0x7f080001;
        public static final int default_title_indicator_footer_color=0x7f080002;
        public static final int default_title_indicator_selected_color=0x7f080003;
        public static final int default_title_indicator_text_color=0x7f080004;
        public static final int green=0x7f080020;
        public static final int greyDark=0x7f080010;
        public static final int greyDarker=0x7f080011;
        public static final int greyLight=0x7f08000c;
        public static final int greyLightTrans=0x7f080012;
        public static final int greyLighter=0x7f08000b;
        public static final int greyLighterest=0x7f08000a;
        public static final int greyLightest=0x7f080009;
        public static final int greyMid=0x7f08000d;
        public static final int greyMidder=0x7f08000e;
        public static final int greyMiddest=0x7f08000f;
        public static final int red=0x7f08001f;
        public static final int yellowDark=0x7f080007;
        public static final int yellowLight=0x7f080005;
        public static final int yellowLightTrans=0x7f080008;
        public static final int yellowMid=0x7f080006;
    }
    public static final class dimen {
        public static final int default_circle_indicator_radius=0x7f0a0000;
        public static final int default_circle_indicator_stroke_width=0x7f0a0001;
        public static final int default_title_indicator_clip_padding=0x7f0a0002;
        public static final int default_title_indicator_footer_indicator_height=0x7f0a0004;
        public static final int default_title_indicator_footer_indicator_underline_padding=0x7f0a0005;
        public static final int default_title_indicator_footer_line_height=0x7f0a0003;
        public static final int default_title_indicator_footer_padding=0x7f0a0006;
        public static final int default_title_indicator_text_size=0x7f0a0007;
        public static final int default_title_indicator_title_padding=0x7f0a0008;
        public static final int default_title_indicator_top_padding=0x7f0a0009;
    }
    public static final class drawable {
        public static final int arrow_blue=0x7f020000;
        public static final int balloon_overlay_bg_selector=0x7f020001;
        public static final int balloon_overlay_close=0x7f020002;
        public static final int balloon_overlay_focused=0x7f020003;
        public static final int balloon_overlay_unfocused=0x7f020004;
        public static final int bg_contacts_invite_bar=0x7f020005;
        public static final int bg_div_blue_h=0x7f020006;
        public static final int bg_div_grey_h=0x7f020007;
        public static final int bg_div_grey_v=0x7f020008;
        public static final int bg_grey=0x7f020009;
        public static final int bg_grey_repeat=0x7f02000a;
        public static final int bg_input=0x7f02000b;
        public static final int bg_listview_header_line=0x7f02000c;
        public static final int bg_login_buttons=0x7f02000d;
        public static final int bg_parent_message=0x7f02000e;
        public static final int bg_search=0x7f02000f;
        public static final int bg_skin=0x7f020010;
        public static final int bg_status=0x7f020011;
        public static final int bg_toolbar_blue=0x7f020012;
        public static final int bg_toolbar_blue_dark=0x7f020013;
        public static final int bg_toolbar_grey_gradient=0x7f020014;
        public static final int bg_toolbar_header=0x7f020015;
        public static final int bg_triangle_up=0x7f020016;
        public static final int bg_widget=0x7f020017;
        public static final int bt_clear=0x7f020018;
        public static final int bt_facebook_like=0x7f020019;
        public static final int bt_file=0x7f02001a;
        public static final int bt_like=0x7f02001b;
        public static final int bt_login_google=0x7f02001c;
        public static final int bt_login_nologin=0x7f02001d;
        public static final int bt_play=0x7f02001e;
        public static final int bt_reminder=0x7f02001f;
        public static final int bt_search=0x7f020020;
        public static final int bt_share=0x7f020021;
        public static final int bt_tell_friends=0x7f020022;
        public static final int btn_default_disabled=0x7f020023;
        public static final int btn_default_focused=0x7f020024;
        public static final int btn_default_pressed=0x7f020025;
        public static final int btn_default_selector=0x7f020026;
        public static final int btn_default_unfocused=0x7f020027;
        public static final int btn_location=0x7f020028;
        public static final int btnnext_red=0x7f020029;
        public static final int btnprev_red=0x7f02002a;
        public static final int calendar=0x7f02002b;
        public static final int calendar_selector=0x7f02002c;
        public static final int check=0x7f02002d;
        public static final int checkbox=0x7f02002e;
        public static final int checkbox_background=0x7f02002f;
        public static final int checkbox_label_background=0x7f020030;
        public static final int checkbox_off_background=0x7f020031;
        public static final int checkbox_off_background_focus_yellow=0x7f020032;
        public static final int checkbox_on_background=0x7f020033;
        public static final int checkbox_on_background_focus_yellow=0x7f020034;
        public static final int close=0x7f020035;
        public static final int corner=0x7f020036;
        public static final int edittext_selector=0x7f020037;
        public static final int edittext_unfocused=0x7f020038;
        public static final int facebook_icon=0x7f020039;
        public static final int geo=0x7f02003a;
        public static final int gtk_refresh=0x7f02003b;
        public static final int ic_archive=0x7f02003c;
        public static final int ic_attachment_audio=0x7f02003d;
        public static final int ic_attachment_file=0x7f02003e;
        public static final int ic_avatar_stub=0x7f02003f;
        public static final int ic_bar_attach=0x7f020040;
        public static final int ic_bar_code=0x7f020041;
        public static final int ic_bar_photo=0x7f020042;
        public static final int ic_bar_search=0x7f020043;
        public static final int ic_bar_video=0x7f020044;
        public static final int ic_bar_voice=0x7f020045;
        public static final int ic_cameranote=0x7f020046;
        public static final int ic_chat=0x7f020047;
        public static final int ic_check=0x7f020048;
        public static final int ic_context_chat=0x7f020049;
        public static final int ic_context_delete=0x7f02004a;
        public static final int ic_context_edit=0x7f02004b;
        public static final int ic_context_file=0x7f02004c;
        public static final int ic_context_photo=0x7f02004d;
        public static final int ic_context_share=0x7f02004e;
        public static final int ic_context_video=0x7f02004f;
        public static final int ic_context_voice=0x7f020050;
        public static final int ic_edit=0x7f020051;
        public static final int ic_features=0x7f020052;
        public static final int ic_file=0x7f020053;
        public static final int ic_google=0x7f020054;
        public static final int ic_launcher=0x7f020055;
        public static final int ic_launcher_bkp=0x7f020056;
        public static final int ic_location=0x7f020057;
        public static final int ic_menu_new_text=0x7f020058;
        public static final int ic_micnote=0x7f020059;
        public static final int ic_new_note=0x7f02005a;
        public static final int ic_photonote=0x7f02005b;
        public static final int ic_qrnote=0x7f02005c;
        public static final int ic_reminder=0x7f02005d;
        public static final int ic_remindernote=0x7f02005e;
        public static final int ic_share=0x7f02005f;
        public static final int ic_stat_new_message=0x7f020060;
        public static final int ic_textnote=0x7f020061;
        public static final int ic_type_text=0x7f020062;
        public static final int ic_videonote=0x7f020063;
        public static final int ic_warning=0x7f020064;
        public static final int ic_widget=0x7f020065;
        public static final int ic_widget_camera=0x7f020066;
        public static final int ic_widget_logo=0x7f020067;
        public static final int ic_widget_photo=0x7f020068;
        public static final int ic_widget_search=0x7f020069;
        public static final int ic_widget_voice=0x7f02006a;
        public static final int list_item_disabled=0x7f02006b;
        public static final int list_item_focused=0x7f02006c;
        public static final int list_item_pressed=0x7f02006d;
        public static final int list_item_selector=0x7f02006e;
        public static final int list_item_text=0x7f02006f;
        public static final int list_item_unfocused=0x7f020070;
        public static final int list_wrapper=0x7f020071;
        public static final int listview_border=0x7f020072;
        public static final int lock=0x7f020073;
        public static final int map=0x7f020074;
        public static final int map_client=0x7f020075;
        public static final int map_term_self=0x7f020076;
        public static final int maps_icon=0x7f020077;
        public static final int pin=0x7f020078;
        public static final int pin_blue=0x7f020079;
        public static final int statistic=0x7f02007a;
        public static final int sync=0x7f02007b;
        public static final int textview_goback_selector=0x7f02007c;
        public static final int tick=0x7f02007d;
        public static final int typeb_calendar_today=0x7f02007e;
        public static final int un_lock=0x7f02007f;
    }
    public static final class id {
        public static final int attachmentContainer=0x7f060013;
        public static final int balloon_close=0x7f060014;
        public static final int balloon_inner_layout=0x7f06000f;
        public static final int balloon_item_snippet=0x7f060011;
        public static final int balloon_item_title=0x7f060010;
        public static final int balloon_main_layout=0x7f06000e;
        public static final int btnNext=0x7f060016;
        public static final int btnOKGeoNote=0x7f06002d;
        public static final int btnPaintSave=0x7f060055;
        public static final int btnPrev=0x7f060018;
        public static final int btnSaveGeo=0x7f060029;
        public static final int btnSaveNote=0x7f060049;
        public static final int btnTitle=0x7f060017;
        public static final int btnUpdate=0x7f060067;
        public static final int btn_auth_sync=0x7f06000d;
        public static final int checkBox=0x7f060069;
        public static final int content=0x7f060062;
        public static final int corner=0x7f06001b;
        public static final int feedback_like=0x7f060021;
        public static final int feedback_send=0x7f060023;
        public static final int feedback_tellFriends=0x7f060024;
        public static final int feedback_text=0x7f060022;
        public static final int fragment_inviteConfirmation_btnCancel=0x7f060027;
        public static final int fragment_inviteConfirmation_btnConfirm=0x7f060028;
        public static final int fragment_inviteConfirmation_container=0x7f060026;
        public static final int frameLayout1=0x7f06006b;
        public static final int gridView=0x7f060019;
        public static final int handle=0x7f060063;
        public static final int header=0x7f06006a;
        public static final int horizontal=0x7f060000;
        public static final int imageView1=0x7f060008;
        public static final int imgLocation=0x7f06002b;
        public static final int imgNoteGeo=0x7f060041;
        public static final int imgNoteSec=0x7f06003d;
        public static final int latitude=0x7f060056;
        public static final int linearLayout1=0x7f06005e;
        public static final int list_container=0x7f060068;
        public static final int listrow_contact=0x7f060030;
        public static final int listrow_contact_isSelected=0x7f060033;
        public static final int listrow_contact_username=0x7f060032;
        public static final int listrow_contact_userpic=0x7f060031;
        public static final int listview_contacts_search=0x7f060025;
        public static final int login_btn_login=0x7f060035;
        public static final int login_btn_nologin=0x7f060036;
        public static final int login_img=0x7f060034;
        public static final int login_info=0x7f060037;
        public static final int longitude=0x7f060057;
        public static final int main_adsRemove=0x7f060005;
        public static final int mapView=0x7f06002a;
        public static final int mapViewNote=0x7f06002e;
        public static final int menuTitle=0x7f06004a;
        public static final int menu_acc_delete=0x7f06007c;
        public static final int menu_acc_edit=0x7f06007b;
        public static final int menu_attach_file=0x7f060074;
        public static final int menu_attach_paint=0x7f060078;
        public static final int menu_attach_photo=0x7f060075;
        public static final int menu_attach_video=0x7f060076;
        public static final int menu_attach_voice=0x7f060077;
        public static final int menu_checkall=0x7f060081;
        public static final int menu_delete=0x7f060082;
        public static final int menu_note_delete=0x7f06007f;
        public static final int menu_note_edit=0x7f06007e;
        public static final int menu_note_share=0x7f06007d;
        public static final int menu_preferences=0x7f06007a;
        public static final int menu_share=0x7f060080;
        public static final int menu_sync=0x7f060079;
        public static final int none=0x7f060002;
        public static final int noteAttachmentContainer=0x7f060046;
        public static final int noteAttachmentContainerH=0x7f06003e;
        public static final int noteAttachmentContainerScroll=0x7f060012;
        public static final int noteAttachmentContainerV=0x7f06003f;
        public static final int noteGeoLayout=0x7f060040;
        public static final int noteReminderStub=0x7f060050;
        public static final int noteShare=0x7f06003b;
        public static final int noteText=0x7f06003a;
        public static final int noteTime=0x7f060039;
        public static final int noteTitle=0x7f060038;
        public static final int noteTodoContainer=0x7f06003c;
        public static final int noteType=0x7f060048;
        public static final int notecreation_calendar_container=0x7f060043;
        public static final int notecreation_calendar_date=0x7f060044;
        public static final int notecreation_calendar_time=0x7f060045;
        public static final int notecreation_todo_container=0x7f060047;
        public static final int notereading_todo_container=0x7f06004f;
        public static final int progress=0x7f060061;
        public static final int progressBarMini=0x7f060065;
        public static final int relativeLayout1=0x7f060007;
        public static final int remove_ads_arrow=0x7f060006;
        public static final int search_button=0x7f06005b;
        public static final int search_clear=0x7f06005c;
        public static final int search_edit=0x7f06005a;
        public static final int search_start=0x7f06005d;
        public static final int sharedToolbar=0x7f06001c;
        public static final int spPeriod=0x7f06005f;
        public static final int statusBar=0x7f06006c;
        public static final int table=0x7f060060;
        public static final int tableLayout1=0x7f06000a;
        public static final int text=0x7f06001a;
        public static final int textNoteGeo=0x7f060042;
        public static final int textView1=0x7f060009;
        public static final int tick=0x7f060066;
        public static final int title=0x7f060064;
        public static final int toolbar=0x7f06004b;
        public static final int toolbarBack=0x7f06001d;
        public static final int toolbarDiscuss=0x7f060052;
        public static final int toolbarEdit=0x7f060020;
        public static final int toolbarFile=0x7f06004c;
        public static final int toolbarLocation=0x7f06004d;
        public static final int toolbarLocationNoteRead=0x7f060053;
        public static final int toolbarProgress=0x7f06001f;
        public static final int toolbarReminder=0x7f06004e;
        public static final int toolbarShare=0x7f060051;
        public static final int toolbarTitle=0x7f06001e;
        public static final int touchView=0x7f060054;
        public static final int tools=0x7f060015;
        public static final int triangle=0x7f060003;
        public static final int txt_auth_email=0x7f06000b;
        public static final int txt_auth_password=0x7f06000c;
        public static final int underline=0x7f060004;
        public static final int vertical=0x7f060001;
        public static final int viewpager_pager=0x7f06006e;
        public static final int viewpager_titles=0x7f06006d;
        public static final int webview=0x7f06006f;
        public static final int widgetNotes=0x7f060070;
        public static final int widgetPhoto=0x7f060073;
        public static final int widgetText=0x7f060071;
        public static final int widgetVoice=0x7f060072;
        public static final int x=0x7f060058;
        public static final int y=0x7f060059;
        public static final int zoomCtrl=0x7f06002c;
        public static final int zoomCtrlGeoNote=0x7f06002f;
    }
    public static final class integer {
        public static final int default_circle_indicator_orientation =0x7f090000;
        public static final int default_title_indicator_footer_indicator_style=0x7f090001;
    }
    public static final class layout {
        public static final int ads_remove =0x7f030000;
        public static final int attachment =0x7f030001;
        public static final int attachment_audio =0x7f030002;
        public static final int attachment_file =0x7f030003;
        public static final int attachment_geo =0x7f030004;
        public static final int attachment_reminder =0x7f030005;
        public static final int attachment_thumbnail_large =0x7f030006;
        public static final int auth_dialog =0x7f030007;
        public static final int balloon_overlay =0x7f030008;
        public static final int calendar =0x7f030009;
        public static final int calendar_cell =0x7f03000a;
        public static final int calendar_notes =0x7f03000b;
        public static final int default_toolbar =0x7f03000c;
        public static final int divider_vertical =0x7f03000d;
        public static final int feedback_activity =0x7f03000e;
        public static final int fragment_contacts =0x7f03000f;
        public static final int fragment_inviteconfirmation =0x7f030010;
        public static final int fragment_listview =0x7f030011;
        public static final int fragment_nodata =0x7f030012;
        public static final int geo =0x7f030013;
        public static final int geo_note =0x7f030014;
        public static final int geo_notes =0x7f030015;
        public static final int listrow_contact =0x7f030016;
        public static final int listrow_progress =0x7f030017;
        public static final int login_activity =0x7f030018;
        public static final int main =0x7f030019;
        public static final int my_map_fragment =0x7f03001a;
        public static final int note_listrow =0x7f03001b;
        public static final int notecreation_activity =0x7f03001c;
        public static final int notecreation_listitem =0x7f03001d;
        public static final int notecreation_toolbar =0x7f03001e;
        public static final int notereading_activity =0x7f03001f;
        public static final int notereading_toolbar =0x7f030020;
        public static final int paint_activity =0x7f030021;
        public static final int popup =0x7f030022;
        public static final int search_bar =0x7f030023;
        public static final int statistic =0x7f030024;
        public static final int status_bar =0x7f030025;
        public static final int todo_editor_activity =0x7f030026;
        public static final int todo_editor_toolbar =0x7f030027;
        public static final int todo_item =0x7f030028;
        public static final int todo_listitem =0x7f030029;
        public static final int todo_lists_layout =0x7f03002a;
        public static final int viewpager_container =0x7f03002b;
        public static final int webview =0x7f03002c;
        public static final int widget_4x1 =0x7f03002d;
    }
    public static final class menu {
        public static final int attachment_menu =0x7f0d0000;
        public static final int dashboard_menu =0x7f0d0001;
        public static final int file_attachment_menu =0x7f0d0002;
        public static final int gmail_pref_menu =0x7f0d0003;
        public static final int note_context_menu =0x7f0d0004;
        public static final int note_creation_menu =0x7f0d0005;
        public static final int todo_lists_context_menu =0x7f0d0006;
        public static final int todo_lists_menu =0x7f0d0007;
    }
    public static final class string {
        public static final int Time=0x7f0c0088;
        public static final int able_orc=0x7f0c0099;
        public static final int account_type=0x7f0c0004;
        public static final int add_tasks=0x7f0c009e;
        public static final int all_notes_synced=0x7f0c00ab;
        public static final int all_tasks=0x7f0c00a0;
        public static final int all_tasks_synced=0x7f0c00b0;
        public static final int also_you_can_install=0x7f0c0097;
        public static final int app_map_key=0x7f0c0003;
        public static final int app_name=0x7f0c0002;
        public static final int attachments=0x7f0c009a;
        public static final int audio=0x7f0c00bc;
        public static final int audio_file=0x7f0c008c;
        public static final int connect_account_action=0x7f0c00a7;
        public static final int connecting_gmail_imap=0x7f0c0090;
        public static final int contacts_mimeType=0x7f0c0005;
        public static final int count=0x7f0c00b5;
        public static final int dashboard_removeAds=0x7f0c0011;
        public static final int dashboard_title_archive=0x7f0c0010;
        public static final int dashboard_title_newNote=0x7f0c000f;
        public static final int drawables=0x7f0c00bf;
        public static final int email=0x7f0c008e;
        public static final int err_calendar_load=0x7f0c008d;
        public static final int fb_share_msg=0x7f0c00a4;
        public static final int features_url=0x7f0c0081;
        public static final int feedback_label=0x7f0c007a;
        public static final int feedback_like=0x7f0c0079;
        public static final int feedback_send=0x7f0c007b;
        public static final int feedback_tell=0x7f0c007d;
        public static final int feedback_tellFriends=0x7f0c007c;
        public static final int file_from_scard=0x7f0c0089;
        public static final int forever=0x7f0c00ba;
        public static final int ga_api_key=0x7f0c0000;
        public static final int geo_notes_msg=0x7f0c00a8;
        public static final int half_year=0x7f0c00b8;
        public static final int hint_ContactSearch=0x7f0c005c;
        public static final int hint_feedback=0x7f0c005d;
        public static final int hint_me=0x7f0c005b;
        public static final int hint_newNote=0x7f0c0052;
        public static final int hint_search=0x7f0c005e;
        public static final int hint_stream_noTitle=0x7f0c0053;
        public static final int hint_timestamp_hour234_ago=0x7f0c0057;
        public static final int hint_timestamp_hour_ago=0x7f0c0056;
        public static final int hint_timestamp_hours_ago=0x7f0c0058;
        public static final int hint_timestamp_just_now=0x7f0c005a;
        public static final int hint_timestamp_minutes_ago=0x7f0c0059;
        public static final int hint_timestamp_today=0x7f0c0054;
        public static final int hint_timestamp_yesterday=0x7f0c0055;
        public static final int install_for=0x7f0c0098;
        public static final int later=0x7f0c0092;
        public static final int listMenuItem_calendar=0x7f0c001f;
        public static final int listMenuItem_help=0x7f0c001e;
        public static final int listMenuItem_map=0x7f0c001d;
        public static final int listMenuItem_newCode=0x7f0c0015;
        public static final int listMenuItem_newNote=0x7f0c0016;
        public static final int listMenuItem_newPaint=0x7f0c001b;
        public static final int listMenuItem_newPhoto=0x7f0c0017;
        public static final int listMenuItem_newVideo=0x7f0c0018;
        public static final int listMenuItem_newVoice=0x7f0c0019;
        public static final int listMenuItem_reminder=0x7f0c001a;
        public static final int listMenuItem_statistic=0x7f0c0020;
        public static final int listMenuItem_todo=0x7f0c001c;
        public static final int loading_tasks=0x7f0c009d;
        public static final int login_another_account=0x7f0c000c;
        public static final int login_btn_login=0x7f0c0009;
        public static final int login_btn_nologin=0x7f0c000a;
        public static final int login_choose_account=0x7f0c000b;
        public static final int login_info=0x7f0c0007;
        public static final int login_moto=0x7f0c0008;
        public static final int menu_attach_file=0x7f0c0064;
        public static final int menu_attach_paint=0x7f0c0065;
        public static final int menu_attach_photo=0x7f0c0063;
        public static final int menu_attach_video=0x7f0c0062;
        public static final int menu_attach_voice=0x7f0c0061;
        public static final int menu_checkall=0x7f0c009f;
        public static final int menu_delete=0x7f0c0035;
        public static final int menu_discuss=0x7f0c0033;
        public static final int menu_edit=0x7f0c0034;
        public static final int menu_preferences=0x7f0c0060;
        public static final int menu_share=0x7f0c0032;
        public static final int menu_sync=0x7f0c005f;
        public static final int month=0x7f0c00b7;
        public static final int msg_sync_to_gmail=0x7f0c00a2;
        public static final int msg_todo_synced=0x7f0c00a3;
        public static final int newNote_audioNote=0x7f0c0029;
        public static final int newNote_btn_save=0x7f0c0025;
        public static final int newNote_chk_makePublic=0x7f0c0024;
        public static final int newNote_filesNote=0x7f0c002d;
        public static final int newNote_info_noSD=0x7f0c0027;
        public static final int newNote_info_nothingToSave=0x7f0c0026;
        public static final int newNote_photoNote=0x7f0c002a;
        public static final int newNote_photoPaint=0x7f0c002b;
        public static final int newNote_photo_description=0x7f0c0028;
        public static final int newNote_reminder=0x7f0c002e;
        public static final int newNote_text_hint=0x7f0c0023;
        public static final int newNote_title_hint=0x7f0c0022;
        public static final int newNote_todoNote=0x7f0c0030;
        public static final int newNote_todo_hint=0x7f0c002f;
        public static final int newNote_toolbarTitle=0x7f0c0021;
        public static final int newNote_videoNote=0x7f0c002c;
        public static final int no_connection=0x7f0c00c4;
        public static final int noteListFragment_noData=0x7f0c0012;
        public static final int noteListFragment_noText=0x7f0c0014;
        public static final int noteListFragment_noTitle=0x7f0c0013;
        public static final int noteReading_edit=0x7f0c0031;
        public static final int note_latter_date=0x7f0c0096;
        public static final int note_source=0x7f0c0006;
        public static final int notes_emty_date=0x7f0c00b2;
        public static final int notes_synced=0x7f0c00aa;
        public static final int notificaiton_feedbackSent=0x7f0c0051;
        public static final int notification_Account_add_fail=0x7f0c003e;
        public static final int notification_accountConnected=0x7f0c0046;
        public static final int notification_connection_pending=0x7f0c0036;
        public static final int notification_connection_problem=0x7f0c0039;
        public static final int notification_downloading=0x7f0c0037;
        public static final int notification_facebookLikeSent=0x7f0c004f;
        public static final int notification_invitesSent=0x7f0c0050;
        public static final int notification_login_check=0x7f0c003b;
        public static final int notification_login_fail=0x7f0c003d;
        public static final int notification_login_ok=0x7f0c003c;
        public static final int notification_newNoteCreated=0x7f0c003f;
        public static final int notification_noAccountsConnected=0x7f0c0047;
        public static final int notification_noFileFound=0x7f0c0040;
        public static final int notification_noSDcard=0x7f0c004b;
        public static final int notification_noteAutosave=0x7f0c004a;
        public static final int notification_nothingToDownload=0x7f0c0038;
        public static final int notification_operationNotAvailable=0x7f0c0049;
        public static final int notification_search_noData=0x7f0c0084;
        public static final int notification_search_text=0x7f0c0083;
        public static final int notification_search_title=0x7f0c0082;
        public static final int notification_shareDisconnectionFailure=0x7f0c006d;
        public static final int notification_sync=0x7f0c006b;
        public static final int notification_syncFail=0x7f0c0044;
        public static final int notification_syncFailDescription=0x7f0c0045;
        public static final int notification_syncNoteUploaded=0x7f0c0042;
        public static final int notification_syncNotesUploaded=0x7f0c0043;
        public static final int notification_syncNothingTo=0x7f0c006c;
        public static final int notification_syncSuccess=0x7f0c0041;
        public static final int notification_warnNoAudioTool=0x7f0c004c;
        public static final int notification_warnNoFeedback=0x7f0c0048;
        public static final int notification_warnNoPhotoTool=0x7f0c004d;
        public static final int notification_warnNoVideoTool=0x7f0c004e;
        public static final int ocr_gmail_msg=0x7f0c00c3;
        public static final int paint_btn_save=0x7f0c0085;
        public static final int password=0x7f0c008f;
        public static final int period=0x7f0c00c1;
        public static final int period_dd=0x7f0c00c0;
        public static final int photo=0x7f0c00be;
        public static final int photo_from_gal=0x7f0c008a;
        public static final int preferences_account=0x7f0c006f;
        public static final int preferences_additional_settings=0x7f0c0071;
        public static final int preferences_gservices=0x7f0c0070;
        public static final int preferences_noAccount=0x7f0c006e;
        public static final int preferences_share=0x7f0c0066;
        public static final int preferences_share_facebook=0x7f0c0069;
        public static final int preferences_share_facebook_account=0x7f0c006a;
        public static final int preferences_share_twitter=0x7f0c0067;
        public static final int preferences_share_twitter_account=0x7f0c0068;
        public static final int private_note=0x7f0c0095;
        public static final int public_note=0x7f0c0094;
        public static final int rec_deepmemo=0x7f0c0093;
        public static final int recognition_text=0x7f0c00c2;
        public static final int select_application_type=0x7f0c00b1;
        public static final int select_month=0x7f0c00b3;
        public static final int set_date=0x7f0c0087;
        public static final int settings_connect_gmail=0x7f0c0091;
        public static final int settings_connect_gtasks=0x7f0c00a1;
        public static final int setup=0x7f0c00a6;
        public static final int share_marketWebLink=0x7f0c0080;
        public static final int share_noMessengerWarningCancel=0x7f0c0076;
        public static final int share_noMessengerWarningInstall=0x7f0c0075;
        public static final int share_noMessengerWarningTItle=0x7f0c0074;
        public static final int share_noMessengerWarningText=0x7f0c0073;
        public static final int share_signature=0x7f0c0077;
        public static final int share_tellFriendsText=0x7f0c007f;
        public static final int share_title=0x7f0c0072;
        public static final int sharing_tellFriendsSubject=0x7f0c007e;
        public static final int soon=0x7f0c00a9;
        public static final int status_connection_problem=0x7f0c003a;
        public static final int synced_of=0x7f0c00ad;
        public static final int synchronizing=0x7f0c00ac;
        public static final int syncronization_closed=0x7f0c00ae;
        public static final int tasks_synced=0x7f0c00af;
        public static final int text=0x7f0c00bb;
        public static final int text_note=0x7f0c009b;
        public static final int title_authorization=0x7f0c000d;
        public static final int title_loading=0x7f0c000e;
        public static final int toolbar_save=0x7f0c009c;
        public static final int twitter_share_msg=0x7f0c00a5;
        public static final int type=0x7f0c00b4;
        public static final int ua_renlalix_deepmemo_DashboardActivity=0x7f0c0001;
        public static final int video=0x7f0c00bd;
        public static final int video_from_gal=0x7f0c008b;
        public static final int wall_joy=0x7f0c0086;
        public static final int week=0x7f0c00b6;
        public static final int widget_newNote=0x7f0c0078;
        public static final int year=0x7f0c00b9;
    }
    public static final class style {
        public static final int DefaultLayout=0x7f0b000e;
        public static final int DefaultLayout_PaddingSides=0x7f0b0011;
        public static final int DefaultLayout_PaddingsAll=0x7f0b0010;
        public static final int DefaultLayout_ParentMessageContainer=0x7f0b000f;
        public static final int EditTextNoteBody=0x7f0b000d;
        public static final int EditTextNoteTitle=0x7f0b000b;
        public static final int EditTextTodoItem=0x7f0b000c;
        public static final int ImageviewUserpick=0x7f0b000a;
        public static final int LightGreyTheme=0x7f0b0003;
        public static final int ListView=0x7f0b0012;
        public static final int ListViewContacts=0x7f0b0013;
        public static final int PaddingAll=0x7f0b0016;
        public static final int PaddingSides=0x7f0b0014;
        public static final int PaddingTopBottom=0x7f0b0015;
        public static final int Shadow=0x7f0b0025;
        public static final int Shadow_Grey=0x7f0b0027;
        public static final int Shadow_White=0x7f0b0026;
        public static final int TextAppearance=0x7f0b0017;
        public static final int TextAppearance_FooterAdsRemove=0x7f0b001c;
        public static final int TextAppearance_FooterTitle=0x7f0b001b;
        public static final int TextAppearance_ListMenuItem=0x7f0b001d;
        public static final int TextAppearance_ListviewFooter=0x7f0b001a;
        public static final int TextAppearance_RowItem=0x7f0b001e;
        public static final int TextAppearance_RowItem_Text=0x7f0b0020;
        public static final int TextAppearance_RowItem_Time=0x7f0b0021;
        public static final int TextAppearance_RowItem_Title=0x7f0b001f;
        public static final int TextAppearance_RowItem_Username=0x7f0b0022;
        public static final int TextAppearance_Toolbar=0x7f0b0018;
        public static final int TextAppearance_Toolbar_Bold=0x7f0b0019;
        public static final int Theme_PageIndicatorDefaults=0x7f0b0000;
        public static final int Toolbar=0x7f0b0023;
        public static final int Toolbar_NoteCreation=0x7f0b0024;
        public static final int Widget_CirclePageIndicator=0x7f0b0001;
        public static final int Widget_TitlePageIndicator=0x7f0b0002;
        public static final int attachmentContainer=0x7f0b0007;
        public static final int btn_default=0x7f0b0004;
        public static final int dividerHorizontal=0x7f0b0005;
        public static final int dividerVertical=0x7f0b0006;
        public static final int imageViewAttachment=0x7f0b0008;
        public static final int imageViewAttachment_Large=0x7f0b0009;
        public static final int noShadow=0x7f0b0028;
    }
    public static final class styleable {
        /**
         *         Define the Indicator's style name
         * 
         */
        public static final int[] ViewPagerIndicator = {
            R.attr.circlePageIndicatorStyle, R.attr.titlePageIndicatorStyle
        };
		public static final int ViewPagerIndicator_circlePageIndicatorStyle=0;
        public static final int ViewPagerIndicator_titlePageIndicatorStyle=1;
        
        /**
         *         Attributes that can be used with a CirclePageIndicator.
         *     
         */
        public static final int[] CirclePageIndicator = {
            R.attr.centered, R.attr.fillColor, R.attr.orientation, R.attr.radius,
            R.attr.snap, R.attr.strokeColor, R.attr.strokeWidth
        };
        /**
         * <p>This symbol is the offset where the {@link R.attr#centered}
         * attribute's value can be found in the {@link #CirclePageIndicator} array.
         */
        public static final int CirclePageIndicator_centered = 0;
        /**
         * <p>This symbol is the offset where the {@link R.attr#fillColor}
         * attribute's value can be found in the {@link #CirclePageIndicator} array.
         */
        public static final int CirclePageIndicator_fillColor = 1;
        /**
         * <p>This symbol is the offset where the {@link R.attr#orientation}
         * attribute's value can be found in the {@link #CirclePageIndicator} array.
         */
        public static final int CirclePageIndicator_orientation = 2;
        /**
         * <p>This symbol is the offset where the {@link R.attr#radius}
         * attribute's value can be found in the {@link #CirclePageIndicator} array.
         */
        public static final int CirclePageIndicator_radius = 3;
        /**
         * <p>This symbol is the offset where the {@link R.attr#snap}
         * attribute's value can be found in the {@link #CirclePageIndicator} array.
         */
        public static final int CirclePageIndicator_snap = 4;
        /**
         * <p>This symbol is the offset where the {@link R.attr#strokeColor}
         * attribute's value can be found in the {@link #CirclePageIndicator} array.
         */
        public static final int CirclePageIndicator_strokeColor = 5;
        /**
         * <p>This symbol is the offset where the {@link R.attr#strokeWidth}
         * attribute's value can be found in the {@link #CirclePageIndicator} array.
         */
        public static final int CirclePageIndicator_strokeWidth = 6;
    	
        public static final int[] TitlePageIndicator =
        {
                R.attr.clipPadding, R.attr.footerColor,
                R.attr.footerLineHeight, R.attr.footerIndicatorStyle,
                R.attr.footerIndicatorHeight,
                R.attr.footerIndicatorUnderlinePadding, R.attr.footerPadding,
                R.attr.selectedColor, R.attr.selectedBold, R.attr.textColor,
                R.attr.textSize, R.attr.titlePadding, R.attr.topPadding
        };
        public static final int TitlePageIndicator_clipPadding = 0 ;
        public static final int TitlePageIndicator_footerColor = 1;
        public static final int TitlePageIndicator_footerIndicatorHeight = 4 ;
        public static final int TitlePageIndicator_footerIndicatorStyle = 3 ;
        public static final int TitlePageIndicator_footerIndicatorUnderlinePadding = 5 ;
        public static final int TitlePageIndicator_footerLineHeight = 2 ;
        public static final int TitlePageIndicator_footerPadding = 6 ;
        public static final int TitlePageIndicator_selectedBold = 8;
        public static final int TitlePageIndicator_selectedColor = 7 ;
        public static final int TitlePageIndicator_textColor = 9;
        public static final int TitlePageIndicator_textSize = 10;
        public static final int TitlePageIndicator_titlePadding = 11 ;
        public static final int TitlePageIndicator_topPadding = 12 ;
    }
    public static final class xml {
        public static final int preferences=0x7f050000;
        public static final int widget_4x1=0x7f050001;
    }
}
