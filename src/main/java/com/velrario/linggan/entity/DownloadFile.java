/*
 * Downloads one URL into a local file through a ".tmp" sibling, and checks whether an existing
 * local file matches the server's size. download() reports its start, the running byte total after
 * each chunk, and its finish to the listener, which must be set first. hasComplete() and
 * download() both record the server's content length for getNetFileSize().
 */
package com.velrario.linggan.entity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadFile {

    public interface OnDownloadListener {
        void onStart();

        void onPause();

        void onFinish();

        void onDownload(long localTempFileSize);
    }

    private final File localFile;

    private final String url;

    private long netFileSize;

    private OnDownloadListener listener;

    public DownloadFile(String localPath, String url) {
        this.localFile = new File(localPath);
        this.url = url;
    }

    public void setListener(OnDownloadListener listener) {
        this.listener = listener;
    }

    // 本地文件已是服务器上的完整文件
    public boolean hasComplete() {
        // With no local file the answer is false, and no network request is made.
        if (!localFile.exists()) {
            return false;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // HEAD fetches only headers; the length is -1 when the server sends none, and if the
            // request fails netFileSize keeps its earlier value, 0 on a new object.
            connection.setRequestMethod("HEAD");
            netFileSize = connection.getContentLengthLong();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return localFile.length() == netFileSize;
    }

    public void download() throws MalformedURLException {
        // Bytes go to the temp file, so localFile only takes the name once the body is complete;
        // each call rewrites the temp file from the start.
        File tempFile = new File(localFile.getPath() + ".tmp");
        URL netUrl = new URL(url);
        try {
            HttpURLConnection connection = (HttpURLConnection) netUrl.openConnection();
            netFileSize = connection.getContentLengthLong();
            listener.onStart();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                long size = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    size += n;
                    // Reports the total so far, e.g. three full reads give 3 × 8192 = 24576.
                    listener.onDownload(size);
                }
            }
            // onFinish runs only if the rename succeeds; an IOException is printed, and no
            // listener method is called for it.
            if (tempFile.renameTo(localFile)) {
                listener.onFinish();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public long getNetFileSize() {
        return netFileSize;
    }

    public File getLocalFile() {
        return localFile;
    }
}
