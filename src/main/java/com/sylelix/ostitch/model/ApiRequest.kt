package com.sylelix.ostitch.model

import com.sylelix.ostitch.interceptor.Interceptor

/**
 * Api request model
 */
open class ApiRequest(builder: Builder) : StitchRequest(builder) {

    var actionName: String? = builder.mActionName

    /**
     * Same array the builder holds, not a copy, so every request built from one builder shares it.
     */
    var param: Array<Any>? = builder.mParam

    open class Builder(componentName: String, actionName: String) : StitchRequest.Builder(componentName) {

        internal var mActionName: String = actionName

        internal var mParam: Array<Any>? = null

        /**
         * ActionName setting
         *
         * @param actionName
         * @return Builder
         */
        fun seActionName(actionName: String): Builder {
            this.mActionName = actionName
            return this
        }

        /*
          * Add interceptor
          *
          * @param interceptor Implement Interceptor interface objects
          * @return Builder
          */
        fun addInterceptor(interceptor: Interceptor): Builder {
            mInterceptorList.add(interceptor)
            return this
        }

        /**
         * Param setting
         *
         * @param param Action invoke params
         * @return Builder
         */
        fun param(vararg param: Any): Builder {
            // Copies the varargs into a fresh array. Each call replaces any earlier params rather
            // than appending, and no arguments give an empty array, not null.
            this.mParam = Array(param.size) {}
            for (i in param.indices) {
                this.mParam!![i] = param[i]
            }
            return this
        }

        open fun build(): ApiRequest {
            return ApiRequest(this)
        }
    }

}
