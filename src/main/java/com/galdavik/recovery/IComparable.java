/*
 * Declares the states a recovered raw contact can take, plus a contract for comparing an item
 * against its server-side counterpart.
 */
package com.galdavik.recovery;

public interface IComparable {

    int NO_CHANGE = 0;
    int SERVER_ADDED = 1;
    int SERVER_MODIFIED = 2;
    int SERVER_DELETED = 3;
    int LOCAL_ADDED = 4;

    /**
     * 构建一个与服务器端比较的key，以便用这个Key在服务器端查找是否一致
     */
    String buildCompareKey();

    /**
     * 是否与服务器端的数据不一致
     */
    boolean isDifferentWith(Object value);

    void setState(int state);
}
