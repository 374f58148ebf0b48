package com.brarezo.netgardenlite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
