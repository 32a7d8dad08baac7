/*
 * A StitchCallback for UriRequest that also reports failures with an error code.
 */
package com.sylelix.ostitch.pagerouter

import com.sylelix.ostitch.model.StitchCallback

interface UriCallBack : StitchCallback<UriRequest> {

    fun onError(uriRequest: UriRequest, errorCode: Int)

}
