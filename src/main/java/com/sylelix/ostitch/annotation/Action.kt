package com.sylelix.ostitch.annotation

/**
 * Marks a component method as the action named [value]; StitchManager.getMethodByAction finds it
 * by reflection, so it is kept at run time.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Action(val value: String)
