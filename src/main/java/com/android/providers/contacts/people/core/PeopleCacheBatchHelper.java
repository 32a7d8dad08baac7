package com.android.providers.contacts.people.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Helpers for splitting query params into batches. */
class PeopleCacheBatchHelper {

    /**
     * Breaks up `queryParams` into chunks holding at most `maxBatchSize` values in total.
     */
    public static List<List<QueryParam>> chunkParams(List<QueryParam> queryParams, int maxBatchSize) {
        // Group all values by their `type` so that values of the same type are merged into as few
        // `QueryParam` objects as possible.
        var valuesByType = new HashMap<String, List<String>>();
        // Params of the same type are merged across the whole input. Duplicate values are kept.
        for (QueryParam queryParam : queryParams) {
            List<String> values =
                    valuesByType.computeIfAbsent(queryParam.type(), key -> new ArrayList<>());
            values.addAll(queryParam.values());
        }

        // Now, once the values are grouped by their type, fill chunks of at most `maxBatchSize` values.
        var chunks = new ArrayList<List<QueryParam>>();
        List<QueryParam> currentParams = new ArrayList<>();
        int currentParamsCount = 0;
        for (var entry : valuesByType.entrySet()) {
            String paramType = entry.getKey();
            List<String> paramValues = entry.getValue();
            int fromIndex = 0;
            // A type with no values adds no param.
            while (fromIndex < paramValues.size()) {
                // The end is capped by the room left in the current chunk, so one type can span
                // chunks and one chunk can mix types. Example: maxBatchSize 3 with A = [a1, a2]
                // and B = [b1, b2] gives [A(a1, a2), B(b1)] and [B(b2)], with the type order left
                // unspecified. maxBatchSize must be above zero, because zero never advances
                // fromIndex.
                int toIndex = Math.min(fromIndex + maxBatchSize - currentParamsCount, paramValues.size());
                List<String> sublist = paramValues.subList(fromIndex, toIndex);
                currentParams.add(QueryParam.of(paramType, sublist));
                currentParamsCount += toIndex - fromIndex;
                if (currentParamsCount == maxBatchSize) {
                    // The current batch is full. Use it and start a new one.
                    chunks.add(currentParams);
                    currentParams = new ArrayList<>();
                    currentParamsCount = 0;
                }

                // Continue with the remaining values:
                fromIndex = toIndex;
            }
        }
        // Finish the last batch, if it wasn't full. Otherwise, we'll lose data.
        if (!currentParams.isEmpty()) {
            chunks.add(currentParams);
        }

        return chunks;
    }
}
