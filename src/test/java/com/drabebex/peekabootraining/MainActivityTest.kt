/*
 * Robolectric checks of the main screen, reached through the app's launch intent by launchApp,
 * whose setup() leaves the activity resumed before any click. One test checks the first layout.
 * Another installs fake viewer activities so the explain button's outgoing intent can be read. The
 * third clicks each level button and checks Global.punchNumber, the loader and the settings
 * activity it starts.
 */
package com.drabebex.peekabootraining

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchShowsTheFourButtonsWithTheLoaderHidden() {
        val activity = launchApp().get()
        assertTrue(activity is MainActivity)
        for (id in listOf(R.id.btn_explain, R.id.btn_beginners, R.id.btn_silver, R.id.btn_gold)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loader).visibility)
    }

    @Test
    fun explainOpensTheVideoInTheYoutubeAppOrElseInTheBrowser() {
        val app = RuntimeEnvironment.getApplication()
        // With this flag on, starting an intent that no activity resolves throws, so a viewer must
        // be installed before the first click.
        shadowOf(app).checkActivities(true)
        // Registers a fake activity under pkg that answers ACTION_VIEW with the default category
        // for the given scheme, as an installed app would.
        fun installViewer(pkg: String, scheme: String) {
            val component = ComponentName(pkg, "$pkg.View")
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme(scheme)
            })
        }
        installViewer("browser", "http")
        val activity = launchApp().get()
        val explain = activity.findViewById<View>(R.id.btn_explain)

        explain.performClick()
        // With only an http viewer present, the click falls back to the web address.
        assertEquals("http://www.youtube.com/watch?v=Fp97yiMiJfE", shadowOf(activity).nextStartedActivity.dataString)

        // Viewers are never removed, so this half must come second: once a vnd.youtube handler
        // exists, the same click sends the app scheme instead.
        installViewer("youtube", "vnd.youtube")
        explain.performClick()
        assertEquals("vnd.youtube:Fp97yiMiJfE", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun eachLevelSetsItsPunchNumberShowsTheLoaderAndOpensSettingsUntilBack() {
        val controller = launchApp()
        val activity = controller.get()
        val loader = activity.findViewById<View>(R.id.loader)
        for ((button, level) in listOf(R.id.btn_beginners to "1", R.id.btn_silver to "2", R.id.btn_gold to "3")) {
            activity.findViewById<View>(button).performClick()
            assertEquals(level, Global.punchNumber)
            assertEquals(View.VISIBLE, loader.visibility)
            // nextStartedActivity takes the intent off the queue, so each pass of the loop sees
            // only its own click's intent.
            assertEquals(settings::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            // Pausing and resuming stands for coming back from the settings screen, which must
            // hide the loader again before the next level is clicked.
            controller.pause().resume()
            assertEquals(View.GONE, loader.visibility)
        }
    }
}
