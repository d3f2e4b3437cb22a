package com.elvelia.lgeuwf;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
