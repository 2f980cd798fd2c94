package com.jalmevio.tts.vaja;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
