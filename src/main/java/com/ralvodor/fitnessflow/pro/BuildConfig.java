package com.ralvodor.fitnessflow.pro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
