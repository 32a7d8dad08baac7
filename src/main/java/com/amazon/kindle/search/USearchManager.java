package com.amazon.kindle.search;

public class USearchManager {

    public static final String RESULT_TYPE = "rtype";

    /** Result type - Category Constant */
    public static final String CATEGORY = "category";

    /** Result type - Unit Constant */
    public static final String UNIT = "unit";

    /** Result type - Web Constant */
    public static final String WEB = "web";

    public static final String METRICS_PREFIX = "mprefix";

    public static final String SEARCH_APP_NAME = "UnifiedSearch";

    public static final String SEARCH_ALIAS_NAME = "uiName";

    public static final String DOMAIN = "domain";

    /** USearch Intent URI constant */
    public static final String SEARCH_INTENT_URI = "intent:#Intent;action=android.search.action.GLOBAL_SEARCH;end";

    /** Intent Uri constant **/
    public static final String INTENT_URI = "intentUri";

    /** Icon Uri constant **/
    public static final String ICON = "icon";

    /** Unified Search Query constant */
    public static final String SEARCH_QUERY = "query";

    /** Search Preview Title **/
    public static final String TITLE = "text";

    /** Search Preview stext **/
    public static final String SUBTITLE1 = "stext";

    /** Search Preview sstext text **/
    public static final String SUBTITLE2 = "sstext";

    /** Search Verb **/
    public static final String VERB = "verb";

    /** Search Alias **/
    public static final String SEARCH_ALIAS = "alias";

    /** Unified Search App Query Prefix param constant **/
    public static final String SEARCH_PREFIX = "prefix";

    /** Unified Search Suggestion Term constant **/
    public static final String SEARCH_SUGGESTION = "term";

    /** Unified Search Limit **/
    public static final String LIMIT = "limit";

    /** Unified Search State **/
    public static final String STATE = "state";

    public static final String STORE = "store";

    /** id key **/
    public static final String DATA_ID = "did";

    /** library **/
    public static final String LIBRARY = "library";
}
