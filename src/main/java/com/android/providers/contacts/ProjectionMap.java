package com.android.providers.contacts;

import java.util.Map;

/**
 * com.android.common.content.ProjectionMap under the name this package uses.
 */
public class ProjectionMap extends com.android.common.content.ProjectionMap {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends com.android.common.content.ProjectionMap.Builder {
        Builder() {
            super(new ProjectionMap());
        }

        @Override
        public Builder add(String column) {
            super.add(column);
            return this;
        }

        @Override
        public Builder add(String alias, String expression) {
            super.add(alias, expression);
            return this;
        }

        @Override
        public Builder addAll(Map<String, String> map) {
            super.addAll(map);
            return this;
        }

        @Override
        public ProjectionMap build() {
            return (ProjectionMap) super.build();
        }
    }
}
