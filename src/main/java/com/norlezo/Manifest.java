/*
 * String constants for the app's custom permission names, grouped under a nested permission class
 * and referred to by name wherever a permission string is needed.
 */
package com.norlezo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.norlezo.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.norlezo.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.norlezo.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG = "com.norlezo.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "com.norlezo.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "com.norlezo.permission.PUSH_WRITE_PROVIDER";
    }
}
