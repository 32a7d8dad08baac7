package com.sylelix.ostitch

import com.sylelix.ostitch.annotation.Action
import com.sylelix.ostitch.annotation.Singleton
import com.sylelix.ostitch.component.ComponentCollect
import com.sylelix.ostitch.model.ApiRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** OStitch's api calls: a request names a component and an @Action of it. */
@RunWith(RobolectricTestRunner::class)
class OStitchTest {

    class Adder private constructor() {
        @Action("add")
        fun add(a: Int, b: Int): Int = a + b

        companion object {
            @JvmStatic
            @Singleton
            fun instance() = Adder()
        }
    }

    @Test
    fun executeFindsAndCallsTheActionMethod() {
        ComponentCollect.put("adder", Adder::class.java)
        val response = OStitch.execute<Int>(ApiRequest.Builder("adder", "add").param(2, 3).build())
        assertEquals(0, response.errorCode)
        assertEquals(5, response.result)
    }

    @Test
    fun unknownComponentOrActionOrWrongResultTypeGiveTheirErrorCodes() {
        ComponentCollect.put("adder", Adder::class.java)
        assertEquals(-1, OStitch.execute<Int>(ApiRequest.Builder("none", "add").build()).errorCode)
        assertEquals(-100, OStitch.execute<Int>(ApiRequest.Builder("adder", "sub").build()).errorCode)
        assertEquals(-3, OStitch.execute<String>(
            ApiRequest.Builder("adder", "add").param(1, 1).build()).errorCode)
    }
}
