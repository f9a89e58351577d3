package com.galtenor.assetsonly;

/**
 * Implemented by the game: the result of LebianSdk.downloadFullRes.
 */
public interface IDownloadFullResCallback {
    void onDownloadResult(int result);
}
