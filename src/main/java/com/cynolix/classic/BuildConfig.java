package com.cynolix.classic;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
