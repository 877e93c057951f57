/*
 * Four static helpers, each returning the text it is given unchanged, so null gives null.
 */
package com.dorbefen.tslocationmanager;

/**
 * Stand-in for the library's string store. The library keeps its strings hidden behind these calls;
 * this stand-in keeps them hidden: it decodes nothing and hands back the text it is given.
 */
public class Application {
    public static String decryptString(String text) {
        return text;
    }

    public static String decode(String text) {
        return text;
    }

    public static String BwwDzxgn(String text) {
        return text;
    }

    public static String decodeString(String text) {
        return text;
    }
}
