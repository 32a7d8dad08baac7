/*
 * Turns dumpsys arguments into text output for the people provider. With no arguments it lists
 * every registered directory; otherwise the first argument selects a query, sync or help
 * subcommand, and later arguments are read by position. Query commands resolve the target
 * directories (one package or all of them), normalize the selection-type alias, build a single
 * QueryParam, and call queryCachedOnly on each directory, printing one line per person or group.
 * Sync commands pass the orchestrator request to the injected executor and report it as enqueued.
 * All nested output goes through inIndent, which restores the indentation even when the wrapped
 * block throws.
 */
package com.android.providers.contacts.people;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.util.IndentingPrintWriter;

import com.android.providers.contacts.people.core.DirectoryQuery;
import com.android.providers.contacts.people.core.PeopleModels.Group;
import com.android.providers.contacts.people.core.PeopleModels.GroupQueryResult;
import com.android.providers.contacts.people.core.PeopleModels.PeopleQueryResult;
import com.android.providers.contacts.people.core.PeopleModels.Person;
import com.android.providers.contacts.people.core.PeopleModels.PersonQueryResult;
import com.android.providers.contacts.people.core.PeopleProviderUriType;
import com.android.providers.contacts.people.core.QueryParam;
import com.android.providers.contacts.people.core.SinglePeopleDirectoryQuerier;
import com.android.providers.contacts.people.directory.PeopleDirectoryInfo;
import com.android.providers.contacts.people.directory.PeopleDirectoryManager;
import com.android.providers.contacts.people.maintenance.PeopleMaintenanceOrchestrator;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Delegate class for all dumpsys operations, queries, and diagnostics for PeopleProvider.
 */
public class PeopleDumpsysHelper {

  /**
   * Used only to reach the package manager when checking whether a directory's authority is
   * exported.
   */
  private final Context mContext;
  private final PeopleDirectoryManager mDirectoryManager;
  private final SinglePeopleDirectoryQuerier mQuerier;
  private final PeopleMaintenanceOrchestrator mOrchestrator;
  /**
   * Receives the sync requests from handleSyncCommand; nothing in this class waits for them to
   * finish.
   */
  private final java.util.concurrent.Executor mExecutor;

  public PeopleDumpsysHelper(
      Context context,
      PeopleDirectoryManager directoryManager,
      SinglePeopleDirectoryQuerier querier,
      PeopleMaintenanceOrchestrator orchestrator,
      java.util.concurrent.Executor executor) {
    mContext = context;
    mDirectoryManager = directoryManager;
    mQuerier = querier;
    mOrchestrator = orchestrator;
    mExecutor = executor;
  }

  /** Dumps the state of the People Provider. Delegates to subcommands for query and sync. */
  public void dump(FileDescriptor fd, PrintWriter printWriter, String[] args) {
    // Each inIndent level adds one two-space unit to this writer's prefix.
    final IndentingPrintWriter writer = new IndentingPrintWriter(printWriter, "  ");
    writer.println("PEOPLE PROVIDER (com.android.people):");

    inIndent(
        writer,
        () -> {
          // A null or empty argument array falls back to the directory listing instead of a
          // subcommand.
          if (args == null || args.length == 0) {
            dumpRegisteredDirectories(writer);
            return;
          }
          // Each mode is accepted both with and without the leading "--", so "sync" and "--sync"
          // behave the same.
          final String mode = args[0];

          switch (mode) {
            case "--query-persons":
            case "query-persons":
              handleQueryCommand(writer, PeopleProviderUriType.PERSON, args);
              break;

            case "--query-groups":
            case "query-groups":
              handleQueryCommand(writer, PeopleProviderUriType.GROUP, args);
              break;

            case "--sync":
            case "sync":
              handleSyncCommand(writer, args);
              break;

            case "--help":
            case "help":
            case "-h":
              dumpHelp(writer);
              break;

            // The help text follows the error so the caller can see the valid modes.
            default:
              writer.println("Unknown argument: " + mode);
              dumpHelp(writer);
          }
        });
  }

  private void handleSyncCommand(IndentingPrintWriter writer, String[] args) {
    // The optional second argument names one package; without it a global sync is requested.
    String packageName = args.length > 1 ? args[1] : null;

    if (packageName != null) {
      // The package is checked against the registered directories first, so an unregistered name
      // prints an error and enqueues nothing.
      PeopleDirectoryInfo info = mDirectoryManager.getDirectoryInfoByPackageName(packageName);
      if (info == null) {
        writer.printf("Package '%s' is not a registered People Directory.\n", packageName);
        return;
      }
      writer.printf("Triggering package sync for %s (Job 202 equivalent)...\n", packageName);
      // The lambda captures packageName, and the request runs whenever the executor runs it, so
      // "enqueued" only means it was submitted.
      mExecutor.execute(() -> mOrchestrator.requestPackageSync(packageName, true));
      writer.println("Package sync enqueued.");
    } else {
      writer.println("Triggering global sync (Job 201 equivalent)...");
      mExecutor.execute(mOrchestrator::requestGlobalSync);
      writer.println("Global sync enqueued.");
    }
  }

  private void handleQueryCommand(
      IndentingPrintWriter writer, PeopleProviderUriType type, String[] args) {
    // A mode, a selection type and a values argument are all required; for example,
    // ["--query-persons", "phone"] has length 2 and is rejected.
    if (args.length <= 2) {
      writer.println(
          "Error: "
              + (type == PeopleProviderUriType.PERSON
                  ? "--query-persons"
                  : "--query-groups")
              + " requires <selection_type> and <selection_values> arguments.");
      return;
    }

    String selectionType = args[1];
    // The values are comma-separated and trimmed, with blanks dropped; for example, " 555 , ,123"
    // becomes ["555", "123"].
    List<String> selectionValues = parseCsvValues(args[2]);

    // An optional fourth argument limits the query to one package; any further arguments are
    // ignored.
    String packageName = args.length > 3 ? args[3] : null;

    dumpQuery(writer, type, selectionType, selectionValues, packageName);
  }

  private void dumpRegisteredDirectories(IndentingPrintWriter writer) {
    writer.println("People Directory discovery:");
    inIndent(
        writer,
        () -> {
          // The list is fetched once, so the printed total and the rows below it come from the
          // same snapshot.
          List<PeopleDirectoryInfo> allInfos = mDirectoryManager.getAllDirectoryInfos();
          writer.printf("Total registered directories: %d\n", allInfos.size());
          inIndent(
              writer,
              () -> {
                if (allInfos.isEmpty()) {
                  writer.println("(none)");
                } else {
                  for (PeopleDirectoryInfo info : allInfos) {
                    writer.println(formatDirectory(info));
                  }
                }
              });
        });
  }

  private void dumpQuery(
      IndentingPrintWriter writer,
      PeopleProviderUriType type,
      String selectionType,
      List<String> values,
      String packageName) {
    writer.printf(
        "Query results for %s (type=%s, values=%s%s):\n",
        type == PeopleProviderUriType.PERSON ? "Persons" : "Groups",
        selectionType,
        values,
        packageName != null ? ", package=" + packageName : "");

    inIndent(
        writer,
        () -> {
          // With no package this is every directory; if none are registered, the loop adds nothing
          // and the "no matching" line is printed.
          List<PeopleDirectoryInfo> infos = resolveTargetDirectories(packageName);

          // This separates an unknown package from a registered package that simply has no
          // matches.
          if (packageName != null && infos.isEmpty()) {
            writer.printf("Package '%s' is not a registered People Directory.\n", packageName);
            return;
          }

          List<String> results = new ArrayList<>();
          // The catch covers the whole loop, so an IllegalArgumentException from normalization,
          // parameter building or any directory's query discards the results already collected and
          // prints only the error.
          try {
            String normalizedSelection = normalizeSelectionType(type, selectionType);
            QueryParam param = QueryParam.of(normalizedSelection, values);

            // Results from every directory are appended in the order the directories were
            // returned.
            for (PeopleDirectoryInfo info : infos) {
              results.addAll(queryDirectory(info, type, param));
            }
          } catch (IllegalArgumentException e) {
            writer.printf("Query error: %s\n", e.getMessage());
            return;
          }

          if (results.isEmpty()) {
            writer.println("(no matching cache entries found)");
          } else {
            writer.printf("Found %d matching entry/entries:\n", results.size());
            // The matching rows are printed one indent level below the count line.
            inIndent(writer, () -> results.forEach(writer::println));
          }
        });
  }

  private List<String> queryDirectory(
      PeopleDirectoryInfo info, PeopleProviderUriType type, QueryParam param) {
    // Each query carries exactly one parameter and is scoped to this directory's package.
    DirectoryQuery query = DirectoryQuery.of(info.packageName(), type, List.of(param));
    PeopleQueryResult result = mQuerier.queryCachedOnly(query);

    List<String> results = new ArrayList<>();
    // A result of any other type, including null (instanceof is false for null), yields an empty
    // list.
    if (result instanceof PersonQueryResult) {
      PersonQueryResult personResult = (PersonQueryResult) result;
      for (Person person : personResult.persons()) {
        results.add(formatPerson(person));
      }
    } else if (result instanceof GroupQueryResult) {
      GroupQueryResult groupResult = (GroupQueryResult) result;
      for (Group group : groupResult.groups()) {
        results.add(formatGroup(group));
      }
    }
    return results;
  }

  private List<PeopleDirectoryInfo> resolveTargetDirectories(String packageName) {
    if (packageName == null) {
      return mDirectoryManager.getAllDirectoryInfos();
    }
    PeopleDirectoryInfo info = mDirectoryManager.getDirectoryInfoByPackageName(packageName);
    // An unknown package yields an empty list, which dumpQuery reports as unregistered.
    return info != null ? List.of(info) : Collections.emptyList();
  }

  /**
   * Maps short aliases to canonical selection strings using a case-insensitive match, so "Phone"
   * becomes "selection-type-phone". Unrecognized strings are returned unchanged, with their
   * original case, and a null type becomes an empty string.
   */
  private static String normalizeSelectionType(PeopleProviderUriType type, String selectionType) {
    if (selectionType == null) {
      return "";
    }
    if (type == PeopleProviderUriType.PERSON) {
      switch (selectionType.toLowerCase()) {
        case "selection-type-phone":
        case "phone":
          return "selection-type-phone";
        case "selection-type-email":
        case "email":
          return "selection-type-email";
        case "selection-type-lookup-key":
        case "lookup-key":
        case "lookup_key":
          return "selection-type-lookup-key";
        case "selection-type-group-lookup-key":
        case "group-lookup-key":
        case "group_lookup_key":
          return "selection-type-group-lookup-key";
      }
    } else if (type == PeopleProviderUriType.GROUP) {
      switch (selectionType.toLowerCase()) {
        case "selection-type-lookup-key":
        case "lookup-key":
        case "lookup_key":
          return "selection-type-lookup-key";
      }
    }
    return selectionType;
  }

  private static List<String> parseCsvValues(String csv) {
    // split drops trailing empty strings and the filter removes blank entries, so an empty csv
    // gives an empty list; toList returns an unmodifiable list.
    return Arrays.stream(csv.split(",")).map(String::trim).filter(v -> !v.isEmpty()).toList();
  }

  private boolean isAuthorityExported(String authority) {
    // Flags of 0 request no extra provider information; a null result (no provider resolves) or
    // any exception is reported as not exported.
    try {
      ProviderInfo providerInfo =
          mContext.getPackageManager().resolveContentProvider(authority, 0);
      if (providerInfo != null) {
        return providerInfo.exported;
      }
    } catch (Exception e) {
      // A failed lookup is reported as not exported.
    }
    return false;
  }

  private String formatDirectory(PeopleDirectoryInfo info) {
    // The exported flag is looked up live for every row, so the listing makes one package manager
    // call per directory.
    return String.format(
        "id=%d pkg=%s authority=%s exported=%b",
        info.id(),
        info.packageName(),
        info.authority(),
        isAuthorityExported(info.authority()));
  }

  private static String formatPerson(Person p) {
    return String.format(
        "pkg=%s lookup=%s name=\"%s\" cap=%d known=%b val=\"%s\"",
        p.packageName(),
        p.lookupKey(),
        p.displayName(),
        p.capability(),
        p.isKnown(),
        p.selectionValue());
  }

  private static String formatGroup(Group g) {
    return String.format(
        "pkg=%s group_lookup=%s title=\"%s\" val=\"%s\"",
        g.packageName(), g.lookupKey(), g.displayName(), g.selectionValue());
  }

  /**
   * A shorthand that indents by exactly one level.
   */
  private static void inIndent(IndentingPrintWriter writer, Runnable task) {
    inIndent(writer, 1, task);
  }

  /**
   * The finally block removes the same number of levels even if the task throws, so later output
   * is not left indented.
   */
  private static void inIndent(IndentingPrintWriter writer, int levels, Runnable task) {
    for (int i = 0; i < levels; i++) {
      writer.increaseIndent();
    }
    try {
      task.run();
    } finally {
      for (int i = 0; i < levels; i++) {
        writer.decreaseIndent();
      }
    }
  }

  private static void dumpOption(IndentingPrintWriter writer, String option, String... lines) {
    writer.println(option);
    // Each description line sits one level below its option line.
    inIndent(writer, () -> Arrays.stream(lines).forEach(writer::println));
  }

  private void dumpHelp(IndentingPrintWriter writer) {
    writer.println("People Provider Dumpsys Commands & Options:");
    inIndent(
        writer,
        () -> {
          writer.println("dumpsys activity provider com.android.people [options]");
          writer.println();
          writer.println("Options:");
          inIndent(
              writer,
              () -> {
                dumpOption(writer, "(no args)", "Dump registered People Directories.");
                dumpOption(writer, "--help, -h", "Show this help text.");
                dumpOption(
                    writer,
                    "--query-persons <type> <values> [<pkg>]",
                    "Lookup cached person records.",
                    "Types: phone, email, lookup_key, group_lookup_key",
                    "Values: comma-separated list of values");
                dumpOption(
                    writer,
                    "--query-groups <type> <values> [<pkg>]",
                    "Lookup cached group records.",
                    "Types: lookup_key",
                    "Values: comma-separated list of values");
                dumpOption(
                    writer,
                    "--sync [<pkg>], --sync-all, --global-sync",
                    "Enqueue sync for a specific package (Job 202) or all directories (Job 201).");
              });
        });
  }
}
