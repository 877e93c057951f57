package com.fenrivio.drvapp;

/** Automatically generated file. DO NOT MODIFY */
/**
 * 상수변수들을 가지고 있는 클라스.
 *
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.fenrivio.drvapp.permission.C2D_MESSAGE";
    }
}
