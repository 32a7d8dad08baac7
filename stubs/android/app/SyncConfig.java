// Stands in for a device's sync-feature configuration (EAS, PC sync, MyPhoneBook); a plain device has none of them.
package android.app;

public class SyncConfig {

    public static boolean isEASEnabled() {
        return false;
    }

    public static boolean isPCSyncEnabled() {
        return false;
    }

    public static boolean isMyPhoneBookEnabled() {
        return false;
    }
}
