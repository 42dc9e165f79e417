package com.brilarex.haclient;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon_512=0x7f020000;
        public static final int av_top_menu_cover=0x7f020001;
        public static final int bg=0x7f020002;
        public static final int bg_after_scene=0x7f020003;
        public static final int bg_after_scene2=0x7f020004;
        public static final int bg_blur_960x600=0x7f020005;
        public static final int bg_portrait=0x7f020006;
        public static final int bg_portrait_blur_600x960=0x7f020007;
        public static final int floorplan_arrow=0x7f020008;
        public static final int floorplan_arrow_back=0x7f020009;
        public static final int hsv=0x7f02000a;
        public static final int icon_ac=0x7f02000b;
        public static final int icon_av_amp=0x7f02000c;
        public static final int icon_bd=0x7f02000d;
        public static final int icon_camera=0x7f02000e;
        public static final int icon_cu=0x7f02000f;
        public static final int icon_dyson=0x7f020010;
        public static final int icon_empty=0x7f020011;
        public static final int icon_lt=0x7f020012;
        public static final int icon_mply=0x7f020013;
        public static final int icon_other=0x7f020014;
        public static final int icon_pj=0x7f020015;
        public static final int icon_shadow=0x7f020016;
        public static final int icon_sonos=0x7f020017;
        public static final int icon_sw=0x7f020018;
        public static final int icon_tv=0x7f020019;
        public static final int icon_voice=0x7f02001a;
        public static final int icon_wemo_plug=0x7f02001b;
        public static final int label_bg=0x7f02001c;
        public static final int logo_128x128=0x7f02001d;
        public static final int logo_256x256=0x7f02001e;
        public static final int top_shadow=0x7f02001f;
        public static final int weather_cloud=0x7f020020;
        public static final int weather_night=0x7f020021;
        public static final int weather_rain=0x7f020022;
        public static final int weather_snow=0x7f020023;
        public static final int weather_storm=0x7f020024;
        public static final int weather_sun=0x7f020025;
        public static final int weather_tornado=0x7f020026;
        public static final int weather_wind=0x7f020027;
    }
    public static final class id {
        public static final int auto_focus=0x7f060000;
        public static final int decode=0x7f060001;
        public static final int decode_failed=0x7f060002;
        public static final int decode_succeeded=0x7f060003;
        public static final int quit=0x7f060004;
        public static final int restart_preview=0x7f060005;
        public static final int return_scan_result=0x7f060006;
        public static final int main_layout=0x7f060007;
        public static final int preview_view=0x7f060008;
        public static final int viewfinder_view=0x7f060009;
        public static final int encode_view=0x7f06000a;
        public static final int image_view=0x7f06000b;
        public static final int contents_text_view=0x7f06000c;
        public static final int layout=0x7f06000d;
        public static final int update=0x7f06000e;
        public static final int update2=0x7f06000f;
        public static final int update3=0x7f060010;
    }
    public static final class layout {
        public static final int activity_list_files=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int decoder=0x7f030002;
        public static final int default_layout=0x7f030003;
        public static final int encoder=0x7f030004;
        public static final int main=0x7f030005;
        public static final int spinner_item=0x7f030006;
        public static final int widget_layout=0x7f030007;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
    }
    public static final class style {
        public static final int Theme_FullScreen=0x7f080000;
    }
    public static final class xml {
        public static final int widget_info=0x7f040000;
    }
    public static final class color {
        public static final int contents_text=0x7f050000;
        public static final int encode_view=0x7f050001;
        public static final int possible_result_points=0x7f050002;
        public static final int result_image_border=0x7f050003;
        public static final int result_minor_text=0x7f050004;
        public static final int result_points=0x7f050005;
        public static final int result_text=0x7f050006;
        public static final int result_view=0x7f050007;
        public static final int status_text=0x7f050008;
        public static final int status_view=0x7f050009;
        public static final int transparent=0x7f05000a;
        public static final int viewfinder_frame=0x7f05000b;
        public static final int viewfinder_laser=0x7f05000c;
        public static final int viewfinder_mask=0x7f05000d;
    }
}
