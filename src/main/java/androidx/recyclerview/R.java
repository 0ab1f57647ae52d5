package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 2130968787;
        public static int fastScrollHorizontalThumbDrawable = 2130968788;
        public static int fastScrollHorizontalTrackDrawable = 2130968789;
        public static int fastScrollVerticalThumbDrawable = 2130968790;
        public static int fastScrollVerticalTrackDrawable = 2130968791;
        public static int layoutManager = 2130968839;
        public static int recyclerViewStyle = 2130968927;
        public static int reverseLayout = 2130968935;
        public static int spanCount = 2130968984;
        public static int stackFromEnd = 2130969000;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131165348;
        public static int fastscroll_margin = 2131165349;
        public static int fastscroll_minimum_range = 2131165350;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165360;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131165361;
        public static int item_touch_helper_swipe_escape_velocity = 2131165362;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131362044;

        private id() {
        }
    }

    public static final class styleable {
        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 2130968839, 2130968935, 2130968984, 2130969000};
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;

        private styleable() {
        }
    }
}
