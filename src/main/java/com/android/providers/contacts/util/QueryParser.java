/*
 * Splits a search query into parts, with the method chosen by a parser-version integer read once
 * at class load from floating-feature config, defaulting to 1. Version 1 extracts bracketed
 * tokens, and any other version splits on newlines.
 */
package com.android.providers.contacts.util;

import android.util.secutil.Log;

import com.samsung.android.feature.FloatingFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryParser {
    private static final int QUERY_PARSER_VERSION = FloatingFeature.getInstance().getInteger("SEC_FLOATING_FEATURE_SFINDER_CONFIG_QUERY_PARSER_VERSION", 1);
    /**
     * Never cleared, so repeated calls on one instance return tokens from all earlier calls as
     * well.
     */
    List<String> resultList = null;

    public QueryParser() {
        this.resultList = new ArrayList();
    }

    public String[] regexParser(String input) {
        if (QUERY_PARSER_VERSION != 1) {
            return input.split("\n");
        }
        // Collects every "[...]" token with its enclosing brackets removed.
        Matcher matcher = Pattern.compile("\\[([^\\[]+)\\]").matcher(input);
        // For example, "[foo] and [bar]" yields {"foo", "bar"}. Because the content may not
        // contain '[', "[a[b]" matches only "[b]".
        while (matcher.find()) {
            String tmpString = matcher.group();
            Log.secD("SearchQuery", "regexParser b : " + tmpString);
            tmpString = tmpString.replaceAll("^\\[|\\]$", "");
            this.resultList.add(tmpString);
            Log.secD("SearchQuery", "regexParser : " + tmpString);
        }
        return this.resultList.toArray(new String[this.resultList.size()]);
    }
}
