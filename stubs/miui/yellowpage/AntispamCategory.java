// Stand-in for the vendor's yellow-page antispam category (miui.yellowpage): a category's name.
package miui.yellowpage;

public class AntispamCategory {
    private final String mCategoryName;

    public AntispamCategory(String categoryName) {
        mCategoryName = categoryName;
    }

    public String getCategoryName() {
        return mCategoryName;
    }
}
