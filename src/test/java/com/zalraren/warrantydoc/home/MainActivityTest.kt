/*
 * Drives MainActivity under Robolectric to check that the bottom navigation switches tabs by
 * adding and hiding fragments rather than replacing them. It also checks that the chosen tab and
 * the hidden states survive a recreation. Fragments are found by their tags, and the main looper
 * is drained after every click or recreation so that queued transactions have run before anything
 * is asserted.
 */
package com.zalraren.warrantydoc.home

import android.os.Looper
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.TestData
import com.zalraren.warrantydoc.ui.main.CareLanesFragment
import com.zalraren.warrantydoc.ui.main.HomeFragment
import com.zalraren.warrantydoc.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = TestData.reset()

    /**
     * Queued main-looper work, such as fragment transactions and posted UI updates, runs only when
     * this drains it, which is why every click below is followed by a call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun startsOnHomeSwitchesTabsByAddAndHideAndRestoresTheTab() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        var activity = controller.get()
        val fm = activity.supportFragmentManager
        val home = fm.findFragmentByTag("tag_home") as HomeFragment
        assertTrue(home.isVisible)
        assertEquals(1, fm.fragments.size)

        activity.findViewById<View>(R.id.tab_care).performClick()
        idle()
        val care = fm.findFragmentByTag("tag_care") as CareLanesFragment
        assertTrue(care.isAdded && !care.isHidden)
        assertTrue(home.isHidden)
        assertEquals(R.id.tab_care, activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)

        activity.findViewById<View>(R.id.tab_home).performClick()
        idle()
        // The same instance coming back proves that home was hidden and shown again, not rebuilt.
        // The count of 2 proves that the second visit to a tab added no copy.
        assertSame(home, fm.findFragmentByTag("tag_home"))
        assertTrue(home.isVisible && care.isHidden)
        assertEquals(2, fm.fragments.size)

        activity.findViewById<View>(R.id.tab_care).performClick()
        idle()
        // recreate hands the saved state to the new activity, so the selected item and the hidden
        // flags must come back without a third fragment being added.
        controller.recreate()
        idle()
        activity = controller.get()
        val fm2 = activity.supportFragmentManager
        assertEquals(R.id.tab_care, activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        assertFalse(fm2.findFragmentByTag("tag_care")!!.isHidden)
        assertTrue(fm2.findFragmentByTag("tag_home")!!.isHidden)
        assertEquals(2, fm2.fragments.size)
    }
}
