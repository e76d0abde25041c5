package com.zhaoss.weixinrecorded.util;

/**
 * Stand-in for com.zhaoss.weixinrecorded.util.MyVideoEditor, the video editor library's command
 * runner. The plug-in only creates one, so the stand-in has no members.
 */
public class MyVideoEditor {
}
