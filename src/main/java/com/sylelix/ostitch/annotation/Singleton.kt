package com.sylelix.ostitch.annotation

/**
 * Marks the static method that gives a component's single instance (ComponentInstants calls it
 * instead of the no-argument constructor).
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Singleton
