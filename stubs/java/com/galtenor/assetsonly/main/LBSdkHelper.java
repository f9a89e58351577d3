package com.galtenor.assetsonly.main;

import java.io.File;

/**
 * Stand-in for the main module's helper, part of the engine, which is not part of this project.
 */
public class LBSdkHelper {

    /**
     * Where the engine keeps hot-updated resources.
     */
    public static String getHotResPath() {
        return new File(System.getProperty("java.io.tmpdir"), "lebian_hotres").getPath();
    }
}
