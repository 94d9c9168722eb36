package com.drabebex.peekabootraining

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchShowsTheFourButtonsWithTheLoaderHidden() {
        val activity = launchApp()
        assertTrue(activity is MainActivity)
        for (id in listOf(R.id.btn_explain, R.id.btn_beginners, R.id.btn_silver, R.id.btn_gold)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loader).visibility)
    }
}
