// Stand-in for PRDownloader: download(url, dir, name).build().start(listener) fetches with OkHttp off the main thread.
package com.downloader;

public class PRDownloader {
    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(new DownloadRequest(url, dirPath, fileName));
    }
}
