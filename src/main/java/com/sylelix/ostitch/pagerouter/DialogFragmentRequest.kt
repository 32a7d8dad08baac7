/*
 * Builds a UriRequest that also carries a FragmentManager and a dialog tag, which defaults to
 * "DialogFragment" unless setDialogTag changes it. Instances come only from Builder.build, and
 * startDialogFragment passes the request to UriManager's dialog-fragment path.
 */
package com.sylelix.ostitch.pagerouter

import android.content.Context
import androidx.fragment.app.FragmentManager

class DialogFragmentRequest private constructor(builder: Builder) : UriRequest(builder) {

    val fm = builder.fm
    var dialogTag = builder.dialogTag
    fun startDialogFragment() {
        UriManager.startDialogFragment(this)
    }

    class Builder(context: Context, internal val fm: FragmentManager, uri: String) :
        UriRequest.Builder(context, uri) {

        internal var dialogTag: String = DIALOG_TAG

        fun setDialogTag(dialogTag: String) = apply {
            this.dialogTag = dialogTag
        }

        override fun build(): DialogFragmentRequest {
            return DialogFragmentRequest(this)
        }
    }

    companion object {
        private const val DIALOG_TAG = "DialogFragment"
    }

}
