package com.galtenor.assetsonly;

/**
 * Implemented by the game: each change of the download status.
 */
public interface IDownloadStatusCallback {
    void onDownloadStatus(int status);
}
