package com.welvara.hotspot;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name is the package name plus a suffix, matching the application id.
         */
        public static final String C2D_MESSAGE="com.welvara.hotspot.permission.C2D_MESSAGE";
    }
}
