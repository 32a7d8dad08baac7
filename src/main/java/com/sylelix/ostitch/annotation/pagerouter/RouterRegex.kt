package com.sylelix.ostitch.annotation.pagerouter

/**
 * Marks a page reached by a "routerRegex:" uri; RouterCenter keeps these routes in their own map.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class RouterRegex
