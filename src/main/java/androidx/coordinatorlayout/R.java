package androidx.coordinatorlayout;

/** 生成的资源 ID 索引。 */
public final class R {

    private R() {}

    public static final class attr {
        public static int coordinatorLayoutStyle = 0x7f040064;
        public static int keylines = 0x7f04009d;
        public static int layout_anchor = 0x7f0400a1;
        public static int layout_anchorGravity = 0x7f0400a2;
        public static int layout_behavior = 0x7f0400a3;
        public static int layout_dodgeInsetEdges = 0x7f0400a4;
        public static int layout_insetEdge = 0x7f0400a5;
        public static int layout_keyline = 0x7f0400a6;
        public static int statusBarBackground = 0x7f0400ec;

        private attr() {}
    }

    public static final class id {
        public static int bottom = 0x7f090041;
        public static int end = 0x7f090056;
        public static int left = 0x7f090068;
        public static int none = 0x7f090071;
        public static int right = 0x7f09007d;
        public static int start = 0x7f09009a;
        public static int top = 0x7f0900b4;

        private id() {}
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 0x7f0f016d;

        private style() {}
    }

    public static final class styleable {
        public static int[] CoordinatorLayout = {
            0x7f04009d, 0x7f0400ec
        };
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;

        public static int[] CoordinatorLayout_Layout = {
            0x010100b3, 0x7f0400a1, 0x7f0400a2, 0x7f0400a3,
            0x7f0400a4, 0x7f0400a5, 0x7f0400a6
        };
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {}
    }
}
