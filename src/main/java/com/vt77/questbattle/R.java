package com.vt77.questbattle;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    public static final int black=0x7f050021;
    public static final int purple_200=0x7f0500c9;
    public static final int purple_500=0x7f0500ca;
    public static final int purple_700=0x7f0500cb;
    public static final int teal_200=0x7f0500d9;
    public static final int teal_700=0x7f0500da;
    public static final int white=0x7f0500df;

    private color() {}
  }

  public static final class drawable {
    public static final int dot_default=0x7f070077;
    public static final int dot_selected=0x7f070078;
    public static final int ic_baseline_check_24=0x7f07007b;
    public static final int ic_baseline_gps_fixed_24=0x7f07007c;
    public static final int ic_compass=0x7f07007e;
    public static final int ic_launcher_background=0x7f070080;
    public static final int ic_launcher_foreground=0x7f070081;
    public static final int tab_selector=0x7f0700a7;

    private drawable() {}
  }

  public static final class id {
    public static final int about_label=0x7f08000e;
    public static final int about_link=0x7f08000f;
    public static final int accuracy=0x7f080032;
    public static final int button_checkin=0x7f08005e;
    public static final int button_load=0x7f08005f;
    public static final int card_check=0x7f080062;
    public static final int card_direction=0x7f080063;
    public static final int card_distance=0x7f080064;
    public static final int card_number=0x7f080065;
    public static final int card_title=0x7f080066;
    public static final int compass_support=0x7f08007a;
    public static final int container=0x7f08007c;
    public static final int content=0x7f08007d;
    public static final int dialog_message=0x7f080094;
    public static final int main=0x7f0800df;
    public static final int menu_about=0x7f0800f4;
    public static final int menu_compass=0x7f0800f5;
    public static final int menu_load_quest=0x7f0800f6;
    public static final int pager=0x7f08012a;
    public static final int progress_loading=0x7f08013a;
    public static final int quest_answer=0x7f08013b;
    public static final int quest_id=0x7f08013c;
    public static final int quest_name=0x7f08013d;
    public static final int refresher=0x7f080141;
    public static final int tab_layout=0x7f080181;
    public static final int view_loader=0x7f0801b8;
    public static final int view_quest=0x7f0801ba;
    public static final int view_reload=0x7f0801bb;

    private id() {}
  }

  public static final class layout {
    public static final int dialog_about=0x7f0b002c;
    public static final int dialog_checkin=0x7f0b002d;
    public static final int dialog_compass=0x7f0b002e;
    public static final int dialog_loadgame=0x7f0b002f;
    public static final int dialog_message=0x7f0b0030;
    public static final int main_activity=0x7f0b0031;
    public static final int main_fragment=0x7f0b0032;
    public static final int waypoint_fragment=0x7f0b0077;

    private layout() {}
  }

  public static final class menu {
    public static final int menu_toolbar=0x7f0c0000;

    private menu() {}
  }

  public static final class mipmap {
    public static final int ic_launcher=0x7f0d0000;
    public static final int ic_launcher_round=0x7f0d0001;

    private mipmap() {}
  }

  public static final class string {
    public static final int accuracy=0x7f0f001b;
    public static final int answer=0x7f0f001c;
    public static final int answer_check=0x7f0f001d;
    public static final int answer_right=0x7f0f001e;
    public static final int answer_wrong=0x7f0f001f;
    public static final int app_name=0x7f0f0020;
    public static final int distance=0x7f0f003b;
    public static final int error=0x7f0f003c;
    public static final int error_unknown=0x7f0f003e;
    public static final int load=0x7f0f0045;
    public static final int load_quest=0x7f0f0046;
    public static final int quest_id=0x7f0f0083;
    public static final int set_pos_complete=0x7f0f0085;
    public static final int set_pos_question=0x7f0f0086;
    public static final int set_pos_title=0x7f0f0087;
    public static final int too_far=0x7f0f0089;
    public static final int waiting_gps=0x7f0f008a;

    private string() {}
  }

  public static final class style {
    public static final int Theme_QuestBattle=0x7f1001d2;

    private style() {}
  }
}
