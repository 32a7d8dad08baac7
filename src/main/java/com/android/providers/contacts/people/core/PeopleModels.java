package com.android.providers.contacts.people.core;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.PeopleContractInternal;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Stream;

/**
 * A transient internal representation and utilities for Person and Group results.
 *
 * <p>This class acts as a container for the internal cache models ({@link Person}, {@link Group}),
 * and provides static utility methods for converting between {@link Cursor} objects and lists
 * of models, as well as converting back to {@link MatrixCursor} for final client responses.
 */
public abstract class PeopleModels {

    private static final String TAG = "PeopleModels";

    public static final String[] PERSON_PROJECTION =
            PeopleContractInternal.UriType.PERSON.getProjection();

    public static final String[] GROUP_PROJECTION =
            PeopleContractInternal.UriType.GROUP.getProjection();

    public static final String[] DIRECTORY_PROJECTION =
            PeopleContractInternal.UriType.DIRECTORIES.getProjection();

    /**
     * Default client columns: the person columns followed by the directory columns, used when the
     * caller passes no projection.
     */
    public static final String[] CLIENT_PERSON_PROJECTION =
            Stream.concat(Arrays.stream(PERSON_PROJECTION), Arrays.stream(DIRECTORY_PROJECTION))
                    .toArray(String[]::new);

    public static final String[] CLIENT_GROUP_PROJECTION =
            Stream.concat(Arrays.stream(GROUP_PROJECTION), Arrays.stream(DIRECTORY_PROJECTION))
                    .toArray(String[]::new);

    /**
     * Parses a {@link Cursor} into a list of {@link Person} objects.
     *
     * <p>Skips rows missing {@code lookup_key} to prevent poisoned results entering the cache.
     *
     * @param cursor The source cursor.
     * @param packageName The package name to attach to each Person.
     * @param directoryAuthority The directory authority to attach to each Person.
     * @return A list of Person objects.
     */
    public static List<Person> cursorToPersons(Cursor cursor, String packageName, String directoryAuthority) {
        // A missing required column fails the whole cursor with IllegalArgumentException, while a
        // null value in a required column only skips that row. Optional columns may be absent;
        // their index is -1 and the helpers return defaults.
        validateRequiredColumns(cursor,
                "lookup_key",
                "android:query-arg-selection-value",
                "android:query-arg-selection-type");

        List<Person> persons = new ArrayList<>();
        int lookupKeyIndex = cursor.getColumnIndex("lookup_key");
        int photoUriIndex = cursor.getColumnIndex("photo_uri");
        int displayNameIndex = cursor.getColumnIndex("display_name");
        int capabilityIndex = cursor.getColumnIndex("capability");
        int isKnownIndex = cursor.getColumnIndex("is_known");
        int selectionValueIndex = cursor.getColumnIndex("android:query-arg-selection-value");
        int selectionTypeIndex = cursor.getColumnIndex("android:query-arg-selection-type");

        // The caller's position is saved and restored in finally, so the cursor is left where it
        // was even if parsing throws.
        int originalPosition = cursor.getPosition();
        // Starting before the first row lets moveToNext visit row 0.
        cursor.moveToPosition(-1);

        try {
            while (cursor.moveToNext()) {
                // Defensive: skip rows missing lookup_key to prevent null keys entering the cache.
                if (cursor.isNull(lookupKeyIndex)) {
                    continue;
                }
                // Rows with a null selection value or type are logged and dropped, whereas a null
                // lookup_key is dropped silently.
                if (cursor.isNull(selectionValueIndex) || cursor.isNull(selectionTypeIndex)) {
                    Log.e(TAG, "Required column (selection value/type) is null in cursor row for Person in package "
                            + packageName + ", skipping row.");
                    continue;
                }

                String lookupKey = cursor.getString(lookupKeyIndex);
                String photoUri = sanitizePhotoUri(getStringOrNull(cursor, photoUriIndex));
                String displayName = getStringOrNull(cursor, displayNameIndex);
                // A missing or null capability becomes 0, and a missing or null is_known becomes
                // false.
                int capability = getIntOrDefault(cursor, capabilityIndex, 0);
                boolean isKnown = getBooleanOrDefault(cursor, isKnownIndex, false);
                String selectionValue = cursor.getString(selectionValueIndex);
                String selectionType = cursor.getString(selectionTypeIndex);

                persons.add(new Person(lookupKey, photoUri, displayName, capability, isKnown,
                        selectionValue, selectionType, packageName, directoryAuthority));
            }
        } finally {
            // Restore the cursor to its original position
            cursor.moveToPosition(originalPosition);
        }
        return persons;
    }

    /**
     * Parses a {@link Cursor} into a list of {@link Group} objects.
     *
     * <p>Skips rows missing {@code lookup_key} to prevent poisoned results entering the cache.
     *
     * @param cursor The source cursor.
     * @param packageName The package name to attach to each Group.
     * @param directoryAuthority The directory authority to attach to each Group.
     * @return A list of Group objects.
     */
    public static List<Group> cursorToGroups(Cursor cursor, String packageName, String directoryAuthority) {
        // Same rules as cursorToPersons: required columns are checked up front, and rows with null
        // required values are skipped.
        validateRequiredColumns(cursor,
                "lookup_key",
                "android:query-arg-selection-value",
                "android:query-arg-selection-type");

        List<Group> groups = new ArrayList<>();
        int lookupKeyIndex = cursor.getColumnIndex("lookup_key");
        int displayNameIndex = cursor.getColumnIndex("display_name");
        int selectionValueIndex = cursor.getColumnIndex("android:query-arg-selection-value");
        int selectionTypeIndex = cursor.getColumnIndex("android:query-arg-selection-type");

        int originalPosition = cursor.getPosition();
        cursor.moveToPosition(-1);

        try {
            while (cursor.moveToNext()) {
                // Defensive: skip rows missing lookup_key to prevent null keys entering the cache.
                if (cursor.isNull(lookupKeyIndex)) {
                    continue;
                }
                if (cursor.isNull(selectionValueIndex) || cursor.isNull(selectionTypeIndex)) {
                    Log.e(TAG, "Required column (selection value/type) is null in cursor row for Group in package "
                            + packageName + ", skipping row.");
                    continue;
                }

                String lookupKey = cursor.getString(lookupKeyIndex);
                String displayName = getStringOrNull(cursor, displayNameIndex);
                String selectionValue = cursor.getString(selectionValueIndex);
                String selectionType = cursor.getString(selectionTypeIndex);

                groups.add(new Group(lookupKey, displayName, selectionValue, selectionType,
                        packageName, directoryAuthority));
            }
        } finally {
            // Restore the cursor to its original position
            cursor.moveToPosition(originalPosition);
        }
        return groups;
    }

    /**
     * Converts a list of {@link Person} objects back into a {@link MatrixCursor}.
     *
     * @param persons The list of persons.
     * @param projection The projection to use, or null for default projection.
     * @return A MatrixCursor containing the persons.
     */
    public static MatrixCursor convertPersonsToCursor(List<Person> persons, String[] projection) {
        return convertToCursor(persons, projection, CLIENT_PERSON_PROJECTION,
                (Person p, String col) -> {
                    // Columns not named here map to null, so an unknown projection column yields a
                    // null cell rather than an error.
                    return switch (col) {
                        case "lookup_key" -> p.lookupKey();
                        case "display_name" -> p.displayName();
                        case "photo_uri" -> p.photoUri();
                        case "capability" -> p.capability();
                        // Stored as 1 or 0, matching how getBooleanOrDefault reads it back.
                        case "is_known" -> p.isKnown() ? 1 : 0;
                        case "android:query-arg-selection-value" -> p.selectionValue();
                        case "android:query-arg-selection-type" -> p.selectionType();
                        case "authority" -> p.directoryAuthority();
                        case "package_name" -> p.packageName();
                        default -> null;
                    };
                });
    }

    /**
     * Group rows have no photo_uri, capability or is_known, so those columns come out null if
     * projected.
     */
    public static MatrixCursor convertGroupsToCursor(List<Group> groups, String[] projection) {
        return convertToCursor(groups, projection, CLIENT_GROUP_PROJECTION,
                (Group g, String col) -> {
                    return switch (col) {
                        case "lookup_key" -> g.lookupKey();
                        case "display_name" -> g.displayName();
                        case "android:query-arg-selection-value" -> g.selectionValue();
                        case "android:query-arg-selection-type" -> g.selectionType();
                        case "authority" -> g.directoryAuthority();
                        case "package_name" -> g.packageName();
                        default -> null;
                    };
                });
    }

    private static <T> MatrixCursor convertToCursor(
            List<T> items,
            String[] projection,
            String[] defaultProjection,
            BiFunction<T, String, Object> extractor) {
        // A null projection falls back to the client default, e.g. CLIENT_PERSON_PROJECTION.
        String[] requiredProjections = Objects.requireNonNullElse(projection, defaultProjection);
        MatrixCursor cursor = new MatrixCursor(requiredProjections);
        // A null list gives a cursor with the columns and no rows, which the dispatcher relies on
        // for its empty response.
        if (items != null) {
            for (T item : items) {
                Object[] row = new Object[requiredProjections.length];
                // Cells follow projection order; for example, {"display_name", "lookup_key"} gives
                // the row {displayName, lookupKey}.
                Arrays.setAll(row, i -> extractor.apply(item, requiredProjections[i]));
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    private static void validateRequiredColumns(Cursor cursor, String... requiredColumns) {
        for (String col : requiredColumns) {
            if (cursor.getColumnIndex(col) == -1) {
                Log.e(TAG, "Missing required column in cursor: " + col);
                throw new IllegalArgumentException("Missing required column: " + col);
            }
        }
    }

    private static String getStringOrNull(Cursor cursor, int index) {
        // An absent column (-1) or SQL NULL both yield null.
        return (index != -1 && !cursor.isNull(index)) ? cursor.getString(index) : null;
    }

    private static int getIntOrDefault(Cursor cursor, int index, int defaultValue) {
        return (index != -1 && !cursor.isNull(index)) ? cursor.getInt(index) : defaultValue;
    }

    private static boolean getBooleanOrDefault(Cursor cursor, int index, boolean defaultValue) {
        // Any non-zero integer is true; for example, 2 gives true and 0 gives false.
        return (index != -1 && !cursor.isNull(index)) ? cursor.getInt(index) != 0 : defaultValue;
    }

    // Drops photo URIs provided by third-party applications that use the
    // `content://` scheme or cannot be parsed.
    //
    // Enforcement is done at the parsing boundary so that invalid URIs
    // are dropped before they enter the caching or transformation pipeline,
    // and never reach the final client result.
    private static String sanitizePhotoUri(String photoUri) {
        try {
            if (photoUri != null && ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(Uri.parse(photoUri).getScheme())) {
                Log.w(TAG, "Rejecting photo_uri with content:// scheme: " + photoUri);
                return null;
            }
        } catch (Exception e) {
            Log.w(TAG, "Rejecting unparsable photo_uri: " + photoUri, e);
            return null;
        }
        // Other schemes and scheme-less strings are returned unchanged.
        return photoUri;
    }

    /**
     * A transient internal representation of a Person for third-party directory caching.
     *
     * @param lookupKey Lookup key of the person
     * @param photoUri URI to the thumbnail photo
     * @param displayName Display name for the contact
     * @param capability Capability value of the person
     * @param isKnown Boolean flag for isKnown status
     * @param selectionValue The selection value
     * @param selectionType The selection type
     * @param packageName The provider package name
     * @param directoryAuthority The authority for the directory where this contact is found
     */
    public record Person(
            String lookupKey,
            String photoUri,
            String displayName,
            int capability,
            boolean isKnown,
            String selectionValue,
            String selectionType,
            String packageName,
            String directoryAuthority) {
    }

    /**
     * A transient internal representation of a Group for third-party directory caching.
     *
     * @param lookupKey Lookup key of the group
     * @param displayName Display name for the group
     * @param selectionValue The selection value
     * @param selectionType The selection type
     * @param packageName The provider package name
     * @param directoryAuthority The authority for the directory where this group is found
     */
    public record Group(
            String lookupKey,
            String displayName,
            String selectionValue,
            String selectionType,
            String packageName,
            String directoryAuthority) {
    }

    /**
     * Interface representing the result of a people/group query.
     *
     * <p>Common interface shared by {@link PersonQueryResult} and {@link GroupQueryResult}.
     */
    public interface PeopleQueryResult {
    }

    /**
     * Value class containing the response from a Directory provider
     *
     * @param persons Directory provider result serialized in the model
     */
    public record PersonQueryResult(List<Person> persons)
            implements PeopleQueryResult {}

    /**
     * Value class containing the response from a Directory provider.
     *
     * @param groups Directory provider result serialized in the model
     */
    public record GroupQueryResult(List<Group> groups)
            implements PeopleQueryResult {}
}
