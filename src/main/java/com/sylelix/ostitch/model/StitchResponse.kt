package com.sylelix.ostitch.model

/**
 * Stitch response model
 */
open class StitchResponse<T> {

    /**
     * Result
     */
    var result: T? = null

    /**
     * Execution response code
     */
    var errorCode: Int = CODE_METHOD_ERROR_INIT

    /**
     * A new response is neither successful nor failed. errorCode starts at CODE_METHOD_ERROR_INIT,
     * so isInit stays true until a code is written.
     */
    val isSuccess: Boolean
        get() = errorCode == CODE_SUCCESS

    val isInit: Boolean
        get() = errorCode == CODE_METHOD_ERROR_INIT

    /**
     * Codes group by range: -1 to -3 concern the component, -100 to -104 the method, -998 and -999
     * general states, -1001 to -1003 URI page starts. Only 0 means success, and any other value
     * makes isSuccess false.
     */
    companion object {
        /**
         * The return code 0  indicates that the execution was successful
         */
        const val CODE_SUCCESS = 0
        /**
         * The return code -1  indicates the Component does not exist
         */
        const val CODE_NO_CLASS = -1
        /**
         * The return code -2  indicates the Action failed to create an instance
         */
        const val CODE_ERROR_NEW_INSTANCE = -2
        /**
         * The return code -3  indicates there is no match return type
         */
        const val CODE_NO_MATCH_RETURN_TYPE = -3

        /**
         * The return code -100 indicates the method does not exist
         */
        const val CODE_NO_METHOD = -100
        /**
         * The return code -101 indicates Method Access is restricted
         */
        const val CODE_NO_METHOD_ACCESS = -101
        /**
         * The return code -102 indicates execution error
         */
        const val CODE_METHOD_EXECUTE_ERROR = -102
        /**
         * The return code -103 indicates the method is not exported to the outside
         */
        const val CODE_METHOD_NO_EXPORT = -103
        /**
         * The return code -104 indicates that the method is lack of execution rights (method exists and is exported to the outside, but you do not have permission to execute it)
         */
        const val CODE_METHOD_LACK_PERMISSION = -104

        /**
         * The return code -998 indicates the response was initialized but not executed
         */
        const val CODE_METHOD_ERROR_INIT = -998
        /**
         * The return code -999 indicates an unknown error
         */
        const val CODE_METHOD_ERROR_UNKNOWN = -999

        /**
         * The return code -1001 indicates intercepted by an interceptor
         */
        const val CODE_URI_INTERCEPTOR = -1001
        /**
         * The return code -1002 indicates the page does not exist
         */
        const val CODE_URI_NO_PAGE = -1002
        /**
         * The return code -1003 indicates uri failed to start activity
         */
        const val CODE_URI_START_FAILURE = -1003


    }
}
