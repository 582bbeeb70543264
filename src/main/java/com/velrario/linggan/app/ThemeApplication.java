/*
 * Sets up the image loader and starts fetching the theme data as soon as the process starts, and
 * names the folders shared with the main app. loadData reads the JSON found at the theme_data_url
 * string resource on a new thread and fills the static fields of ThemeData, then clears noData. A
 * caller that passes a Handler gets message 3 after that. onCreate must set dataUrl before its
 * first loadData, because the thread reads that field.
 */
package com.velrario.linggan.app;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velrario.linggan.data.ThemeData;
import com.velrario.linggan.entity.VideoInfo;
import com.velrario.linggan.theme.id3221.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Scanner;

public class ThemeApplication extends Application {

    /**
     * Display options shared by every caller of ImageLoader; images are kept only in the memory
     * cache.
     */
    public static DisplayImageOptions options;

    // 主程序包名
    public static String mainApk = "com.velrario.linggan";

    /**
     * Set from resources in onCreate and null before that.
     */
    private static String dataUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        options = new DisplayImageOptions.Builder().cacheInMemory(true).build();
        // The ImageLoader singleton has to be initialised before anything asks it to display an
        // image.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        dataUrl = getString(R.string.theme_data_url);
        // With a null handler no one is told when the load ends; readers poll ThemeData.noData
        // instead.
        loadData(null);
    }

    // 与主程序共用的保存目录
    public static String getSaveFolder() {
        return makeFolder(Environment.getExternalStorageDirectory() + "/linggan/");
    }

    public static String getDownloadFolder() {
        return makeFolder(getSaveFolder() + "download/");
    }

    private static String makeFolder(String path) {
        // The result of mkdirs is ignored, so the path comes back whether or not the folder was
        // made; it ends in "/" so callers can append a file name.
        new File(path).mkdirs();
        return path;
    }

    // 加载主题数据，成功后给 handler 发消息 3
    public static void loadData(final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Scanner scanner = new Scanner(new URL(dataUrl).openStream(), "UTF-8")) {
                    // "\\A" matches only at the start of input, so next() returns the whole
                    // response as one token; an empty body makes next() throw
                    // NoSuchElementException, which this catch does not cover.
                    JSONObject json = new JSONObject(scanner.useDelimiter("\\A").next());
                    ThemeData.themeVideoInfos = new VideoInfo(json, getSaveFolder());
                    ThemeData.apkUrl = json.getString("apkUrl");
                    // noData is cleared only after both fields are assigned; on an IOException or
                    // JSONException it keeps its value and the handler gets no message.
                    ThemeData.noData = false;
                    if (handler != null) {
                        handler.sendEmptyMessage(3);
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
