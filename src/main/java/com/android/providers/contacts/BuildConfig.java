package com.android.providers.contacts;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
