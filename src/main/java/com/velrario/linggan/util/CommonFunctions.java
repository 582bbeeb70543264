/*
 * Static Android helpers for the main app's package: check that it is installed, launch it, hand
 * an APK file to the system installer, and pick a local or remote source for a theme video.
 */
package com.velrario.linggan.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.velrario.linggan.entity.VideoInfo;

import java.io.File;

public class CommonFunctions {

    public static boolean mainApkExists(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra package details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openApk(Context context, String packageName) {
        // Null when the package is missing or has no launcher activity, and then nothing is
        // started.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK is required to start an activity from a context that is not an Activity,
            // such as the application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void installApk(File file, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // 本地有视频则播放本地文件，否则播放网络地址
    public static String getPlayUrl(VideoInfo info) {
        // The file is checked on each call, so a video saved later is picked up on the next play.
        return new File(info.getLocalUrl()).exists() ? info.getLocalUrl() : info.getUrl();
    }
}
