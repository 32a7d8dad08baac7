package com.android.providers.contacts.people.core;

import java.util.Objects;

/**
 * Identifies the directory a query targets: the package of a content provider and its URI type.
 */
public record DirectoryTarget(String packageName, PeopleProviderUriType uriType) {

  /**
   * Both parts are required because targets are used as map keys when merging queries.
   */
  public DirectoryTarget {
    Objects.requireNonNull(packageName, "packageName cannot be null");
    Objects.requireNonNull(uriType, "uriType cannot be null");
  }

  public static DirectoryTarget person(String packageName) {
    return new DirectoryTarget(packageName, PeopleProviderUriType.PERSON);
  }

  public static DirectoryTarget group(String packageName) {
    return new DirectoryTarget(packageName, PeopleProviderUriType.GROUP);
  }
}
