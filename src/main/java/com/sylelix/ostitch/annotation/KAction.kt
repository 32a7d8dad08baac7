package com.sylelix.ostitch.annotation

/**
 * The Kotlin form of [Action]: a component method answering the action named [value], looked up
 * after every [Action] method.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class KAction(val value: String)
