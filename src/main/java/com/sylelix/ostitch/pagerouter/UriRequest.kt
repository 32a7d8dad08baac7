/*
 * Builds a navigation request for a URI. A Builder collects extras in a Bundle, intent data and
 * type, a request code, transition animations, intent flags, activity options, a callback and a
 * service connection, and build() copies each of these into a UriRequest. The request then passes
 * itself to OStitch through startPage or startService. Only the Bundle is shared by reference:
 * param is the same instance the Builder filled. So putExtra calls on a Builder that is reused
 * after build() also change requests built earlier, while later changes to the Builder's Int
 * fields do not.
 */
package com.sylelix.ostitch.pagerouter

import android.content.Context
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.core.app.ActivityOptionsCompat
import com.sylelix.ostitch.OStitch
import com.sylelix.ostitch.model.StitchRequest

/**
 * Each property is read from the builder once, at construction; being vars, they can still be
 * changed on the request before it is started.
 */
open class UriRequest(builder: Builder) : StitchRequest(builder) {
    val context: Context = builder.context
    /**
     * This is the same Bundle object as builder.mParam, not a copy, so several requests built from
     * one Builder share their extras.
     */
    var param: Bundle = builder.mParam
    var requestCode: Int = builder.requestCode
    var enterAnim: Int = builder.enterAnim
    var exitAnim: Int = builder.exitAnim
    var flag: Int = builder.flag
    var options: ActivityOptionsCompat? = builder.options
    var intentData: Uri? = builder.mData
    var intentType: String? = builder.mType
    var uriCallBack: UriCallBack? = builder.uriCallBack
    var serviceConnection: ServiceConnection? = builder.serviceConnection
    /**
     * 界面跳转
     */
    fun startPage() {
        // The whole request object is handed over, so any property reassigned after build() is
        // what OStitch sees.
        OStitch.startUri(this)
    }
    /**
     * 服务启动
     */
    fun startService() {
        OStitch.startService(this)
    }

    /**
     * The uri goes to StitchRequest.Builder, while context is kept here so the built request can
     * carry it.
     */
    open class Builder(internal val context: Context, uri: String) : StitchRequest.Builder(uri) {
        /**
         * Starts empty; only the putExtra overloads, putParcelableArrayList and putExtras add
         * entries.
         */
        internal var mParam: Bundle = Bundle()
        internal var mData: Uri? = null
        internal var mType: String? = null
        internal var requestCode = 0
        internal var enterAnim = 0
        internal var exitAnim = 0
        /**
         * Stays 0, meaning no flag bits, until setFlag or addFlag is called.
         */
        internal var flag = 0
        internal var options: ActivityOptionsCompat? = null
        internal var uriCallBack: UriCallBack? = null
        internal var serviceConnection:ServiceConnection?=null
        fun setUriCallBack(callBack: UriCallBack): Builder {
            uriCallBack = callBack
            return this
        }

        /**
         * Request code for the activity you are starting.
         */
        fun requestCode(requestCode: Int): Builder {
            this.requestCode = requestCode
            return this
        }


        /**
         * Both animation ids default to 0 and are always set together.
         */
        fun overridePendingTransition(enterAnim:Int , exitAnim:Int): Builder {
            this.enterAnim = enterAnim
            this.exitAnim = exitAnim
            return this
        }
        fun setServiceConnection(serviceConnection: ServiceConnection):Builder{
            this.serviceConnection = serviceConnection
            return this
        }
        fun setActivityOptionsCompat(options: ActivityOptionsCompat): Builder {
            this.options = options
            return this
        }

        fun setData(data: Uri): Builder {
            this.mData = data
            return this
        }

        fun setType(type: String): Builder {
            this.mType = type
            return this
        }

        /**
         * Has the same effect as calling setData and then setType.
         */
        fun setDataAndType(data: Uri, type: String): Builder {
            this.mData = data
            this.mType = type
            return this
        }

        /**
         * Replaces every bit set so far, whereas addFlag ORs in new bits. For example,
         * setFlag(0x1) then addFlag(0x4) leaves 0x5, but a later setFlag(0x2) leaves only 0x2.
         */
        fun setFlag(flag: Int): Builder {
            this.flag = flag
            return this
        }

        fun addFlag(flag: Int): Builder {
            this.flag = this.flag or flag
            return this
        }


        /**
         * A Bundle holds one value per key, so putting a name again overwrites the earlier value,
         * even if the new value has a different type.
         */
        fun putExtra(name: String, value: Boolean): Builder {
            this.mParam.putBoolean(name, value)
            return this
        }

        fun putExtra(name: String, value: Byte): Builder {
            this.mParam.putByte(name, value)
            return this
        }

        fun putExtra(name: String, value: Char): Builder {
            this.mParam.putChar(name, value)
            return this
        }

        fun putExtra(name: String, value: Short): Builder {
            this.mParam.putShort(name, value)
            return this
        }

        fun putExtra(name: String, value: Int): Builder {
            this.mParam.putInt(name, value)
            return this
        }

        fun putExtra(name: String, value: Long): Builder {
            this.mParam.putLong(name, value)
            return this
        }

        fun putExtra(name: String, value: Float): Builder {
            this.mParam.putFloat(name, value)
            return this
        }

        fun putExtra(name: String, value: Double): Builder {
            this.mParam.putDouble(name, value)
            return this
        }

        /**
         * A null value is stored as an entry under the name, not skipped.
         */
        fun putExtra(name: String, value: CharSequence?): Builder {
            this.mParam.putCharSequence(name, value)
            return this
        }

        fun putExtra(name: String, value: String?): Builder {
            this.mParam.putString(name, value)
            return this
        }

        fun putExtra(name: String, value: Parcelable?): Builder {
            this.mParam.putParcelable(name, value)
            return this
        }

        fun putExtra(name: String, value: BooleanArray): Builder {
            this.mParam.putBooleanArray(name, value)
            return this
        }

        fun putExtra(name: String, value: ByteArray): Builder {
            this.mParam.putByteArray(name, value)
            return this
        }

        fun putExtra(name: String, value: CharArray): Builder {
            this.mParam.putCharArray(name, value)
            return this
        }

        fun putExtra(name: String, value: ShortArray): Builder {
            this.mParam.putShortArray(name, value)
            return this
        }

        fun putExtra(name: String, value: IntArray): Builder {
            this.mParam.putIntArray(name, value)
            return this
        }

        fun putExtra(name: String, value: LongArray): Builder {
            this.mParam.putLongArray(name, value)
            return this
        }

        fun putExtra(name: String, value: FloatArray): Builder {
            this.mParam.putFloatArray(name, value)
            return this
        }

        fun putExtra(name: String, value: DoubleArray): Builder {
            this.mParam.putDoubleArray(name, value)
            return this
        }

        fun putExtra(name: String, value: Array<CharSequence?>): Builder {
            this.mParam.putCharSequenceArray(name, value)
            return this
        }

        fun putExtra(name: String, value: Array<String?>): Builder {
            this.mParam.putStringArray(name, value)
            return this
        }

        fun putExtra(name: String, value: ArrayList<String?>): Builder {
            this.mParam.putStringArrayList(name, value)
            return this
        }

        fun putExtra(name: String, value: Array<Parcelable?>): Builder {
            this.mParam.putParcelableArray(name, value)
            return this
        }

        /**
         * An overload named putExtra that took ArrayList<Parcelable?> would erase to the same JVM
         * signature as the ArrayList<String?> overload, so this method needs its own name.
         */
        fun putParcelableArrayList(name: String, value: ArrayList<Parcelable?>): Builder {
            this.mParam.putParcelableArrayList(name, value)
            return this
        }

        /**
         * Stores the whole Bundle as one nested entry under name, unlike putExtras, which spreads
         * its keys into the top level.
         */
        fun putExtra(name: String, value: Bundle): Builder {
            this.mParam.putBundle(name, value)
            return this
        }

        /**
         * Merges value into the existing extras. Keys already present are overwritten and other
         * keys are kept, so the order of calls decides which value wins.
         */
        fun putExtras(value: Bundle): Builder {
            this.mParam.putAll(value)
            return this
        }


        /**
         * Each call creates a new UriRequest that still points at this Builder's single mParam
         * Bundle. Subclasses can override this method to return a subclass of UriRequest.
         */
        open fun build(): UriRequest {
            return UriRequest(this)
        }
    }
}
