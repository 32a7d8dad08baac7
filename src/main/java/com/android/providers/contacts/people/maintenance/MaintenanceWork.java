/*
 * Packs maintenance requests into JobWorkItem intents and unpacks them again. packageWork and
 * queryWork store a package name as an intent extra, and queryWork also stores the uri type name
 * and a packed query-args bundle. getPackage and getQuery read the same keys back. The extra keys
 * below are the shared contract between both sides, so a writer and its reader must change
 * together.
 */
package com.android.providers.contacts.people.maintenance;

import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.providers.contacts.people.core.DirectoryQuery;
import com.android.providers.contacts.people.core.PeopleProviderUriType;
import com.android.providers.contacts.people.core.QueryArgsUtil;

import java.util.Map;

/** Work items for the {@link PeopleMaintenanceJobService}. */
class MaintenanceWork {
  /**
   * Holds the enum constant name of the query's uri type, which getQuery turns back into the enum
   * with valueOf.
   */
  private static final String EXTRA_URI_TYPE = "uri_type";
  private static final String EXTRA_PKG = "pkg";
  private static final String EXTRA_QUERY_ARGS = "queryArgs";

  /**
   * Creates a work item that only carries a package name.
   *
   * @param packageName the name of the package for which maintenance should run.
   */
  static JobWorkItem packageWork(String packageName) {
    return new JobWorkItem(new Intent().putExtra(EXTRA_PKG, packageName));
  }

  /**
   * Creates a work item for a single directory query, the package can be used to identify the
   * authority.
   */
  static JobWorkItem queryWork(DirectoryQuery directoryQuery) {
    // The query args are packed as a one-entry map keyed by the package name, so getQuery can pick
    // that entry back out by matching the same name.
    Intent intent =
        new Intent()
            .putExtra(EXTRA_PKG, directoryQuery.getPackageName())
            .putExtra(EXTRA_URI_TYPE, directoryQuery.uriType().name())
            .putExtra(
                EXTRA_QUERY_ARGS,
                QueryArgsUtil.packQueryArgs(
                    Map.of(directoryQuery.getPackageName(), directoryQuery.queryParams())));

    return new JobWorkItem(intent);
  }

  static String getPackage(JobWorkItem jobWorkItem) {
    Intent intent = jobWorkItem.getIntent();
    if (intent != null) {
      return intent.getStringExtra(EXTRA_PKG);
    }
    return null;
  }

  static DirectoryQuery getQuery(JobWorkItem jobWorkItem) {
    Intent intent = jobWorkItem.getIntent();
    // Any missing extra yields null rather than a partial query, and the job adapter completes
    // such an item at once as invalid.
    if (intent == null) return null;

    String pkg = intent.getStringExtra(EXTRA_PKG);
    String uriType = intent.getStringExtra(EXTRA_URI_TYPE);
    Bundle queryArgsBundle = intent.getParcelableExtra(EXTRA_QUERY_ARGS, Bundle.class);
    if (pkg == null || uriType == null || queryArgsBundle == null) return null;
    PeopleProviderUriType providerUriType = PeopleProviderUriType.valueOf(uriType);
    try {
      return QueryArgsUtil.extractSingleDirectoryQuery(
          queryArgsBundle, providerUriType, name -> pkg.equals(name));
    } catch (IllegalArgumentException e) {
      Log.w("PeopleMaintenanceSchedu", "Failed to extract directory query from intent: " + intent, e);
      return null;
    }
  }
}
