package com.galdavik.constants

object CommConstants {
    const val USS_MOUDLE = "UssMoudle"
}
