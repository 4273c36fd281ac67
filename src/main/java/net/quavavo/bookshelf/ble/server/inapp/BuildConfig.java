package net.quavavo.bookshelf.ble.server.inapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
