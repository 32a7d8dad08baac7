package com.sylelix.ostitch.model.extensions

import android.os.Bundle
import com.sylelix.ostitch.model.StitchCallback
import com.sylelix.ostitch.model.StitchResponse

/**
 * Receives the Bundle response of a cross-process request (OStitchExtensions.execute).
 */
interface ParcelableCallback : StitchCallback<StitchResponse<Bundle>>
