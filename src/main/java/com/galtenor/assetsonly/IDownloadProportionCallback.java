package com.galtenor.assetsonly;

/**
 * Implemented by the game: the download proportion of LebianSdk.getDownloadProportion.
 */
public interface IDownloadProportionCallback {
    void onDownloadProportion(int proportion);
}
