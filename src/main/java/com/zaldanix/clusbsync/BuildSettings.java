package com.zaldanix.clusbsync;

/*
 * Holds the market the app is built for.
 */
public class BuildSettings {
    /**
     * A mutable static, so any code may change it at runtime.
     */
    public static int INSTALL_MARKET = 7;
}
