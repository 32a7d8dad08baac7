package com.android.providers.contacts.people;

import android.provider.DeviceConfig;
import android.text.format.DateUtils;

/** Default values for People Provider background tasks and operations. */
public abstract class PeopleProviderDefaults {
  /** The default TTL (Time-To-Live) for the People cache, set to 30 days in ms. */
  public static final long CACHE_TTL_MS = DateUtils.DAY_IN_MILLIS * 30;

  /** The default cool down time before scheduling maintenance, set to 15 minutes in ms. */
  public static final long REFRESH_COOLDOWN_MS = DateUtils.MINUTE_IN_MILLIS * 15;

  /**
   * Returns the delay for debouncing directory discovery events.
   *
   * <p>This is controlled by {@code discover_directories_debounce_delay_ms} in DeviceConfig.
   *
   * @return The debounce delay in milliseconds.
   */
  public static long getDiscoverDirectoriesDebounceDelayMs() {
    // Read from DeviceConfig on every call, so a changed flag takes effect at the next use; 30,000
    // ms is used when the flag is unset.
    return DeviceConfig.getLong(
        "contacts_provider",
        "discover_directories_debounce_delay_ms",
        30_000L);
  }

  /**
   * Returns the delay in milliseconds to wait after content changes before triggering callbacks.
   *
   * <p>This is controlled by {@code content_changes_debounce_delay_ms} in DeviceConfig.
   *
   * @return The debounce delay in milliseconds.
   */
  public static long getContentChangesDebounceMs() {
    // Uses the same namespace as the discovery delay; the fallback is 1,000 ms.
    return DeviceConfig.getLong(
        "contacts_provider",
        "content_changes_debounce_delay_ms",
        1_000L);
  }
}
