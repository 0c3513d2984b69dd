package com.zendaza.ukfh.download;

/**
 * What Downloader.getDownloaderInfo() reports before a download starts: the whole file size and the
 * bytes already written by an earlier, paused download of the same URL (0 for a new one).
 */
public class LoadInfo {
    private final int fileSize;
    private final int complete;

    public LoadInfo(int fileSize, int complete) {
        this.fileSize = fileSize;
        this.complete = complete;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getComplete() {
        return complete;
    }
}
