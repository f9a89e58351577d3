package com.galtenor.assetsonly.base;

/**
 * One module update that the server lists: module type, its flag, the zip's address, version,
 * size and md5.
 */
public class UpdateInfo {
    public final String type;
    public final String flag;
    public final String source;
    public final int versionCode;
    public final long size;
    public final String md5;

    public UpdateInfo(String type, String flag, String source, int versionCode, long size,
            String md5) {
        this.type = type;
        this.flag = flag;
        this.source = source;
        this.versionCode = versionCode;
        this.size = size;
        this.md5 = md5;
    }
}
