package com.dratavio.questopia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
