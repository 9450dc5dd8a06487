package com.valberel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
