package cn.beldero.cons;

import config.Config;

public abstract class SharedConfig {
    /**
     * A single Config built once at class load and shared by all users.
     */
    public static final Config defaultConfig;

    static {
        defaultConfig = new Config(12);
    }
}
