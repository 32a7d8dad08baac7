/*
 * Key that the strategies pass to RouterCenter.getRouter to find a route.
 */
package com.sylelix.ostitch.pagerouter.model

data class PostCard(val routerName: String)
