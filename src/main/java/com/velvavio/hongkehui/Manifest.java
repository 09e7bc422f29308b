/*
 * Holds the app's custom permission names as string constants in a nested permission class, so
 * code can refer to them by field.
 */
package com.velvavio.hongkehui;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.velvavio.hongkehui.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.velvavio.hongkehui.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.velvavio.hongkehui.permission.MIPUSH_RECEIVE";
    }
}
