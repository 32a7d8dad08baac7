/*
 * Holds the component name and interceptor list that every request type shares, filled from a
 * Builder that subclasses extend.
 */
package com.sylelix.ostitch.model

import com.sylelix.ostitch.interceptor.Interceptor

import java.util.ArrayList

/**
 * Base stitchRequest
 */
open class StitchRequest(builder: Builder) {
    private var mInterceptorList: MutableList<Interceptor> = ArrayList()

    var componentName: String = builder.mComponentName

    val interceptors: List<Interceptor>
        get() = mInterceptorList

    init {
        // Takes the builder's list object itself, not a copy, so an interceptor added to either
        // the builder or this request afterwards shows up in both.
        mInterceptorList = builder.mInterceptorList
    }

    /**
     * Add interceptor
     *
     * @param interceptor Implement Interceptor interface objects
     */
    fun addInterceptor(interceptor: Interceptor) {
        this.mInterceptorList.add(interceptor)
    }

    open class Builder(componentName: String) {
        internal val mInterceptorList: MutableList<Interceptor> = ArrayList()
        internal val mComponentName: String = componentName
    }
}
