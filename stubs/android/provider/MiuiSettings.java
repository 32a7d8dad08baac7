// Stand-in for the vendor's extra settings (android.provider.MiuiSettings): the default of the T9 indexing key setting (0, pinyin; 1 would be Bopomofo).
package android.provider;

public final class MiuiSettings {
    public static final class System {
        public static int getT9IndexingKeyDefault() {
            return 0;
        }
    }
}
