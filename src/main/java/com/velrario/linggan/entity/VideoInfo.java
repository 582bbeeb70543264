/*
 * Holds one theme entry parsed from a JSON object and works out where its video and picture are
 * kept locally: each local path is the save folder plus the last path segment of the remote URL. A
 * missing key makes the constructor throw JSONException.
 */
package com.velrario.linggan.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoInfo {

    private int id;

    private String videoName;

    private String videoAuthor;

    private String picurlbig;

    private String url;

    // 视频与图片在主程序共用的保存目录中的文件
    private String localUrl;

    private String localBitPath;

    public VideoInfo(JSONObject json, String saveFolder) throws JSONException {
        id = json.getInt("id");
        videoName = json.getString("videoName");
        videoAuthor = json.getString("videoAuthor");
        picurlbig = json.getString("picurlbig");
        url = json.getString("url");
        // E.g. url ".../3221.mp4" with saveFolder "/x/linggan/" gives "/x/linggan/3221.mp4"; a url
        // with no "/" is appended whole, since lastIndexOf returns -1 and the substring starts at
        // 0.
        localUrl = saveFolder + url.substring(url.lastIndexOf("/") + 1);
        localBitPath = saveFolder + picurlbig.substring(picurlbig.lastIndexOf("/") + 1);
    }

    public int getId() {
        return id;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getVideoAuthor() {
        return videoAuthor;
    }

    public String getPicurlbig() {
        return picurlbig;
    }

    public String getUrl() {
        return url;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getLocalBitPath() {
        return localBitPath;
    }
}
