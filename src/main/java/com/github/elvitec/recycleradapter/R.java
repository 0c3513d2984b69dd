package com.github.elvitec.recycleradapter;

public final class R {
  private R() {}

  public static final class attr {
    public static final int layoutManager = 0x7f0400c9;
    public static final int reverseLayout = 0x7f040137;
    public static final int spanCount = 0x7f040147;
    public static final int stackFromEnd = 0x7f04014e;

    private attr() {}
  }

  public static final class color {
    public static final int text_more = 0x7f060076;

    private color() {}
  }

  public static final class dimen {
    public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f070070;

    private dimen() {}
  }

  public static final class drawable {
    public static final int background_more = 0x7f08004f;

    private drawable() {}
  }

  public static final class id {
    public static final int item_touch_helper_previous_elevation = 0x7f090099;
    public static final int pb_more = 0x7f0900d5;
    public static final int tv_more = 0x7f090140;

    private id() {}
  }

  public static final class layout {
    public static final int layout_more = 0x7f0c0047;

    private layout() {}
  }

  public static final class string {
    public static final int more_manager_click_load_more = 0x7f0f00b9;
    public static final int more_manager_load_more_complete = 0x7f0f00ba;
    public static final int more_manager_loading = 0x7f0f00bb;

    private string() {}
  }

  public static final class styleable {
    public static final int RecyclerView_android_clipToPadding = 0x00000001;
    public static final int RecyclerView_android_descendantFocusability = 0x00000002;
    public static final int RecyclerView_android_orientation = 0x00000000;
    public static final int RecyclerView_fastScrollEnabled = 0x00000003;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 0x00000004;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 0x00000005;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 0x00000006;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 0x00000007;
    public static final int RecyclerView_layoutManager = 0x00000008;
    public static final int RecyclerView_reverseLayout = 0x00000009;
    public static final int RecyclerView_spanCount = 0x0000000a;
    public static final int RecyclerView_stackFromEnd = 0x0000000b;
    public static final int[] RecyclerView = { 0x010100c4, 0x010100eb, 0x010100f1, 0x7f04009e, 0x7f04009f, 0x7f0400a0, 0x7f0400a1, 0x7f0400a2, 0x7f0400c9, 0x7f040137, 0x7f040147, 0x7f04014e };

    private styleable() {}
  }
}
