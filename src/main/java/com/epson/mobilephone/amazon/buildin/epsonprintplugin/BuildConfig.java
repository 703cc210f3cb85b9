package com.epson.mobilephone.amazon.buildin.epsonprintplugin;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
