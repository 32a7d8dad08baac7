/*
 * Describes a request for a component by name and expected Class, built through its Builder. The
 * component property calls OStitch.getComponent with this request on every read, so it caches
 * nothing.
 */
package com.sylelix.ostitch.model

import com.sylelix.ostitch.OStitch
import com.sylelix.ostitch.interceptor.Interceptor

/**
 * Component request model
 */
open class ComponentRequest<T> constructor(builder: Builder<T>) : StitchRequest(builder) {

    var classzz: Class<T> = builder.classParam

    val component: T?
        get() = OStitch.getComponent(this)

    class Builder<T> constructor(componentName: String, classzz: Class<T>) : StitchRequest.Builder(componentName) {

        val classParam: Class<T> = classzz

        /**
         * Add interceptor
         *
         * @param interceptor Implement Interceptor interface objects
         * @return Builder
         */
        fun addInterceptor(interceptor: Interceptor): Builder<T> {
            // Returns Builder<T> rather than the base builder, so a chain can still end in build()
            // and keep T.
            mInterceptorList.add(interceptor)
            return this
        }

        fun build(): ComponentRequest<T> {
            return ComponentRequest(this)
        }
    }

}
