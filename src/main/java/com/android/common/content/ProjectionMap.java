package com.android.common.content;

import java.util.HashMap;
import java.util.Map;

/**
 * A projection map for SQLiteQueryBuilder: each column a caller may ask for, mapped to the SQL
 * that gives it ("expression AS column").
 */
public class ProjectionMap extends HashMap<String, String> {

    public static Builder builder() {
        return new Builder(new ProjectionMap());
    }

    public static class Builder {
        private final ProjectionMap mMap;

        protected Builder(ProjectionMap map) {
            mMap = map;
        }

        public Builder add(String column) {
            mMap.put(column, column);
            return this;
        }

        public Builder add(String alias, String expression) {
            mMap.put(alias, expression + " AS " + alias);
            return this;
        }

        public Builder addAll(Map<String, String> map) {
            mMap.putAll(map);
            return this;
        }

        public ProjectionMap build() {
            return mMap;
        }
    }
}
