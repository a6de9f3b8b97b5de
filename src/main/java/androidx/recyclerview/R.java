package androidx.recyclerview;

public final class R {
	private R() {}

	public static final class styleable {
		public static int RecyclerView[] = { 
			android.R.attr.orientation,
			android.R.attr.clipToPadding,
			android.R.attr.descendantFocusability,
			androidx.recyclerview.R.attr.fastScrollEnabled,
			androidx.recyclerview.R.attr.fastScrollHorizontalThumbDrawable,
			androidx.recyclerview.R.attr.fastScrollHorizontalTrackDrawable,
			androidx.recyclerview.R.attr.fastScrollVerticalThumbDrawable,
			androidx.recyclerview.R.attr.fastScrollVerticalTrackDrawable,
			androidx.recyclerview.R.attr.layoutManager,
			androidx.recyclerview.R.attr.reverseLayout,
			androidx.recyclerview.R.attr.spanCount,
			androidx.recyclerview.R.attr.stackFromEnd
		};

		public  static int RecyclerView_android_orientation 				= 0;
		public  static int RecyclerView_android_clipToPadding 				= 1;
		public  static int RecyclerView_android_descendantFocusability 		= 2;
		public  static int RecyclerView_fastScrollEnabled 					= 3;
		public  static int RecyclerView_fastScrollHorizontalThumbDrawable 	= 4;
		public  static int RecyclerView_fastScrollHorizontalTrackDrawable 	= 5;
		public  static int RecyclerView_fastScrollVerticalThumbDrawable 	= 6;
		public  static int RecyclerView_fastScrollVerticalTrackDrawable 	= 7;
		public  static int RecyclerView_layoutManager 						= 8;
		public  static int RecyclerView_reverseLayout 						= 9;
		public  static int RecyclerView_spanCount 							= 10;
		public  static int RecyclerView_stackFromEnd 						= 11;

		private styleable() {}
	}

    public static final class attr {
        public static int fastScrollEnabled 				= 0x7f040203;
        public static int fastScrollHorizontalThumbDrawable = 0x7f040204;
        public static int fastScrollHorizontalTrackDrawable = 0x7f040205;
        public static int fastScrollVerticalThumbDrawable 	= 0x7f040206;
        public static int fastScrollVerticalTrackDrawable 	= 0x7f040207;
        public static int layoutManager 					= 0x7f0402e9;
        public static int recyclerViewStyle 				= 0x7f040441;
        public static int reverseLayout 					= 0x7f04044f;
        public static int spanCount 						= 0x7f0404ab;
        public static int stackFromEnd 						= 0x7f0404b6;

        private attr() {}
    }

    public static final class dimen {
        public static int fastscroll_default_thickness 					= 0x7f0700b3;
        public static int fastscroll_margin 							= 0x7f0700b4;
        public static int fastscroll_minimum_range 						= 0x7f0700b5;
        public static int item_touch_helper_max_drag_scroll_per_frame 	= 0x7f0700bd;
        public static int item_touch_helper_swipe_escape_max_velocity 	= 0x7f0700be;
        public static int item_touch_helper_swipe_escape_velocity 		= 0x7f0700bf;

        private dimen() {}
    }

	public static final class id {
		public static int item_touch_helper_previous_elevation 	= 0x7f0b01d0;

		private id() {}
	}
}
