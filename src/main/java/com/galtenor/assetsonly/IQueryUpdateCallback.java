package com.galtenor.assetsonly;

/**
 * Implemented by the game: the result of LebianSdk.queryUpdate.
 */
public interface IQueryUpdateCallback {
    void onUpdateResult(int result);
}
