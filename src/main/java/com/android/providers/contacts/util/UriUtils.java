package com.android.providers.contacts.util;

import android.net.Uri;
import android.text.TextUtils;

/**
 * A null uri, a missing key and an empty value are all treated as absent, so the caller's default
 * is returned.
 */
public final class UriUtils {
  /**
   * Get the Integer query parameter value of a given key from a Uri
   * instance.
   *
   * @param uri
   *            a Uri instance
   * @param key
   *            the query parameter key
   * @param defaultValue
   *            the default value to return if the key is not set
   * @return the integer value of the key, or the default value
   * @throws IllegalArgumentException
   *             if the value cannot be converted into an integer
   */
  public static int getIntQueryParameter(Uri uri, String key, int defaultValue) {
    String parameter = getParameter(uri, key);

    if (parameter != null) {
      try {
        // A malformed value throws instead of falling back to the default. "12" gives 12, but
        // "12.5" throws.
        defaultValue = Integer.parseInt(parameter);
      } catch (NumberFormatException e) {
          throw new IllegalArgumentException("Invalid format of " + key
                          + "; expecting integer");
      }
    }
    return defaultValue;
  }

  /**
   * Get the Float query parameter value of a given key from a Uri instance.
   *
   * @param uri
   *            a Uri instance
   * @param key
   *            the query parameter key
   * @param defaultValue
   *            the default value to return if the key is not set
   * @return the float value of the key, or the default value
   * @throws IllegalArgumentException
   *             if the value cannot be converted into an float
   */
  public static float getFloatQueryParameter(Uri uri, String key, float defaultValue) {
    float result = defaultValue;
    String parameter = getParameter(uri, key);

    if (parameter != null) {
      try {
        // "1.5" gives 1.5f, while "abc" throws IllegalArgumentException.
        result = Float.parseFloat(parameter);
      } catch (NumberFormatException e) {
          throw new IllegalArgumentException("Invalid format of " + key + "; expecting float");
      }
    }
    return result;
  }

  /**
   * Get the Boolean query parameter value of a given key from a Uri
   * instance.
   *
   * @param uri
   * 		a Uri instance
   * @param key
   * 		the query parameter key
   * @param defaultValue
   * 		the default value to return if the key is not set or the
   * 		value is not an boolean
   * @return the boolean value of the key, or the default value
   */
  public static boolean getBooleanQueryParameter(Uri uri, String key, boolean defaultValue) {
    String parameter = getParameter(uri, key);

    boolean result = defaultValue;
    // Only "true" or "false" in any case are recognised. Other text such as "1" or "yes" quietly
    // yields the default rather than throwing, unlike the int and float variants.
    if (Boolean.FALSE.toString().equalsIgnoreCase(parameter)) {
      result = false;
    } else if (Boolean.TRUE.toString().equalsIgnoreCase(parameter)) {
        result = true;
    }

    return result;
  }

  public static String getStringQueryParameter(Uri uri, String key, String defaultValue) {
    String parameter = getParameter(uri, key);
    // An empty value returns the default, never "".
    return (parameter != null) ? parameter : defaultValue;
  }

  private static String getParameter(Uri uri, String key) {
    String parameter = uri != null ? uri.getQueryParameter(key) : null;

    // An empty value counts as unset, so "?limit=" behaves like no "limit" key at all.
    if (TextUtils.isEmpty(parameter)) {
        parameter = null;
    }
    return parameter;
  }

  private UriUtils() {
  }
}
