package com.velrotor.album.util;

/**
 * The plug-in's licence gate. Every licensed call checks enable first and, while it is false,
 * answers with msg and does nothing else. Nothing in the plug-in opens it.
 */
public class CheckUtil {
    public static boolean enable = false;
    public static String msg = "This plug-in is not licensed for this app";
}
