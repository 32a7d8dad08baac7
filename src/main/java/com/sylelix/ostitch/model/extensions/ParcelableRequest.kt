/*
 * Builds an ApiRequest whose single invocation argument is a Bundle, carried along with a Context,
 * a package name and an optional callback, and hands it to OStitchExtensions to run. The Builder
 * creates the Bundle in its init block and registers it as the parameter array through param.
 * Every later putExtra therefore writes into the same Bundle object that the request holds both as
 * params and as param[0]. The constructor is private, so instances come only from Builder.build,
 * which copies the builder's fields. startProcess returns a StitchResponse<Bundle>, while
 * asyncStartProcess returns nothing to its caller.
 */
package com.sylelix.ostitch.model.extensions

import android.content.Context
import android.os.Bundle
import android.os.Parcelable

import com.sylelix.ostitch.OStitchExtensions
import com.sylelix.ostitch.model.ApiRequest
import com.sylelix.ostitch.model.StitchResponse

import java.util.ArrayList

class ParcelableRequest private constructor(builder: Builder) : ApiRequest(builder) {
    /**
     * Same object as param[0], so reading either one shows the same extras.
     */
    val params: Bundle

    val context: Context

    var packageName: String?

    var parcelableCallback: ParcelableCallback?

    init {
        // Fields are copied by reference, so putExtra calls made on the builder after build still
        // change this request's params.
        this.parcelableCallback = builder.parcelableCallback
        this.context = builder.context
        this.params = builder.params
        this.packageName = builder.packageName
    }

    /**
     * Async start process
     */
    fun asyncStartProcess() {
        // Delegates to OStitchExtensions.async without returning anything or waiting for
        // completion.
        OStitchExtensions.async(this)
    }

    /**
     * Sync execute.
     */
    fun startProcess(): StitchResponse<Bundle> {
        // Returns whatever OStitchExtensions.execute produces; check isSuccess or errorCode rather
        // than assuming a result.
        return OStitchExtensions.execute(this)
    }

    class Builder(context: Context,
                  packageName: String,
                  componentName: String,
                  actionName: String) : ApiRequest.Builder(componentName, actionName) {
        internal val context: Context

        internal var packageName: String?

        internal var params: Bundle
        internal var parcelableCallback: ParcelableCallback? = null

        init {
            this.context = context
            this.packageName = packageName
            mActionName = actionName
            params = Bundle()
            // param copies its vararg into a new one-element array holding this Bundle reference,
            // not a copy of the Bundle, which is why extras reach the request's arguments. Calling
            // param again later would replace that array and leave params detached from mParam.
            param(params)
        }

        /**
         * Set callback.
         *
         * @param callBack callback
         */
        fun setResponse(callBack: ParcelableCallback): Builder {
            // Optional: if this is never called, parcelableCallback stays null.
            this.parcelableCallback = callBack
            return this
        }

        /**
         * Each putExtra writes into the shared Bundle and returns this builder for chaining. A
         * repeated name overwrites the earlier value whatever its type: putExtra("id", 1) then
         * putExtra("id", "a") leaves "a".
         */
        fun putExtra(name: String, value: Boolean): Builder {
            params.putBoolean(name, value)
            return this
        }

        fun putExtra(name: String, value: Byte): Builder {
            params.putByte(name, value)
            return this
        }

        fun putExtra(name: String, value: Char): Builder {
            params.putChar(name, value)
            return this
        }

        fun putExtra(name: String, value: Short): Builder {
            params.putShort(name, value)
            return this
        }

        fun putExtra(name: String, value: Int): Builder {
            params.putInt(name, value)
            return this
        }

        fun putExtra(name: String, value: Long): Builder {
            params.putLong(name, value)
            return this
        }

        fun putExtra(name: String, value: Float): Builder {
            params.putFloat(name, value)
            return this
        }

        fun putExtra(name: String, value: Double): Builder {
            params.putDouble(name, value)
            return this
        }

        fun putExtra(name: String, value: CharSequence?): Builder {
            params.putCharSequence(name, value)
            return this
        }

        /**
         * A String argument binds here rather than to the CharSequence overload, because Kotlin
         * picks the most specific parameter type. A null value stores a null mapping under name.
         */
        fun putExtra(name: String, value: String?): Builder {
            params.putString(name, value)
            return this
        }

        fun putExtra(name: String, value: Parcelable?): Builder {
            params.putParcelable(name, value)
            return this
        }

        fun putExtra(name: String, value: BooleanArray): Builder {
            params.putBooleanArray(name, value)
            return this
        }

        fun putExtra(name: String, value: ByteArray): Builder {
            params.putByteArray(name, value)
            return this
        }

        fun putExtra(name: String, value: CharArray): Builder {
            params.putCharArray(name, value)
            return this
        }

        fun putExtra(name: String, value: ShortArray): Builder {
            params.putShortArray(name, value)
            return this
        }

        fun putExtra(name: String, value: IntArray): Builder {
            params.putIntArray(name, value)
            return this
        }

        fun putExtra(name: String, value: LongArray): Builder {
            params.putLongArray(name, value)
            return this
        }

        fun putExtra(name: String, value: FloatArray): Builder {
            params.putFloatArray(name, value)
            return this
        }

        fun putExtra(name: String, value: DoubleArray): Builder {
            params.putDoubleArray(name, value)
            return this
        }

        fun putExtra(name: String, value: Array<CharSequence>): Builder {
            params.putCharSequenceArray(name, value)
            return this
        }

        fun putExtra(name: String, value: Array<String>): Builder {
            params.putStringArray(name, value)
            return this
        }

        fun putExtra(name: String, value: ArrayList<String>): Builder {
            params.putStringArrayList(name, value)
            return this
        }

        fun putExtra(name: String, value: Array<Parcelable>): Builder {
            params.putParcelableArray(name, value)
            return this
        }

        /**
         * Named differently because an ArrayList<Parcelable> overload of putExtra would erase to
         * the same JVM signature as the ArrayList<String> one.
         */
        fun putParcelableArrayList(name: String, value: ArrayList<Parcelable>): Builder {
            params.putParcelableArrayList(name, value)
            return this
        }

        /**
         * Nests value as one entry under name, unlike putExtras, which merges its keys at the top
         * level.
         */
        fun putExtra(name: String, value: Bundle): Builder {
            params.putBundle(name, value)
            return this
        }

        /**
         * Copies every mapping of value into params and replaces existing keys of the same name.
         */
        fun putExtras(value: Bundle): Builder {
            params.putAll(value)
            return this
        }

        /**
         * Each call returns a new request, but all of them share this builder's Bundle and
         * interceptor list.
         */
        override fun build(): ParcelableRequest {
            return ParcelableRequest(this)
        }
    }
}
