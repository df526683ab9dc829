/*
 * Under Robolectric, pins the generated id of R.drawable.app_logo to a fixed integer and checks
 * that drawable and layout ids resolve to their type names through the app's Resources.
 */
package com.selderel.termio

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun committedIdsKeepTheirValuesAndResolve() {
        val res = RuntimeEnvironment.getApplication().resources
        assertEquals(2131230856, R.drawable.app_logo)
        assertEquals("drawable", res.getResourceTypeName(R.drawable.app_logo))
        assertEquals("layout", res.getResourceTypeName(R.layout.activity_termio_scan))
    }
}
