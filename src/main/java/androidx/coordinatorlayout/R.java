package androidx.coordinatorlayout;

public final class R {
    private R() {}
    
    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130968878;
        public static final int keylines = 2130969202;
        public static final int layout_anchor = 2130969213;
        public static final int layout_anchorGravity = 2130969214;
        public static final int layout_behavior = 2130969215;
        public static final int layout_dodgeInsetEdges = 2130969264;
        public static final int layout_insetEdge = 2130969274;
        public static final int layout_keyline = 2130969275;
        public static final int statusBarBackground = 2130969618;
        
        private attr() {}
    }
    
    public static final class id {
        public static final int bottom = 2131361938;
        public static final int end = 2131362159;
        public static final int left = 2131362344;
        public static final int none = 2131362456;
        public static final int right = 2131362547;
        public static final int start = 2131362634;
        public static final int top = 2131362704;
        
        private id() {}
    }
    
    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131952750;
        
        private style() {}
    }
    
    public static final class styleable {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout = {
            2130969202, 2130969618
        };
        public static final int[] CoordinatorLayout_Layout = {
            16842931, 2130969213, 2130969214, 2130969215, 2130969264, 2130969274, 2130969275
        };
        
        private styleable() {}
    }
}
