/*
 * Static holders for the theme loaded by ThemeApplication.loadData, read by screens once noData
 * turns false.
 */
package com.velrario.linggan.data;

import com.velrario.linggan.entity.VideoInfo;

public class ThemeData {

    public static VideoInfo themeVideoInfos;

    // 主题数据加载成功前为 true
    public static boolean noData = true;

    public static String apkUrl;
}
