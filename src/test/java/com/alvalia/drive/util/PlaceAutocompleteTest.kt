/*
 * Checks how PlaceAutocomplete tracks the picked suggestion as it is filled by code, chosen from
 * the list or overwritten by typing, and how often onPickedChange fires. The fetch lambda returns
 * null and the debounce never runs, so only the synchronous paths are tested.
 */
package com.alvalia.drive.util

import android.widget.AutoCompleteTextView
import com.alvalia.drive.data.PlaceSuggestion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The choice kept by the field (no network: the debounce is never let run). */
@RunWith(RobolectricTestRunner::class)
class PlaceAutocompleteTest {
    /**
     * Main-dispatcher scope for the widget's coroutines, cancelled after the test so nothing runs
     * on.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun pickedFollowsChoicesAndTyping() {
        val field = AutoCompleteTextView(RuntimeEnvironment.getApplication())
        val ac = PlaceAutocomplete(field, scope) { null }
        var changes = 0
        ac.onPickedChange = { changes++ }
        val a = PlaceSuggestion("Akwa", null, 4.05, 9.7, null)
        val b = PlaceSuggestion("Bali", "Douala", 4.04, 9.69, 300)

        // fill() puts the first suggestion's name in the field and picks it, notifying once. The
        // list keeps both rows.
        ac.fill(listOf(a, b))
        assertEquals("Akwa", field.text.toString()); assertEquals(a, ac.picked); assertEquals(1, changes)
        assertEquals(2, field.adapter.count)

        // A row picked: its name is set without the watcher undoing the choice.
        field.onItemClickListener.onItemClick(null, null, 1, 1L)
        assertEquals("Bali", field.text.toString()); assertEquals(b, ac.picked); assertEquals(2, changes)

        // Typing drops the choice (notified once); under 3 characters the list is emptied.
        field.setText("Ba")
        assertNull(ac.picked); assertEquals(3, changes); assertEquals(0, field.adapter.count)
        field.setText("Bal")
        // Nothing was picked, so further typing does not notify.
        assertEquals(3, changes)

        ac.fill(listOf(a))
        ac.fillText("Rue 5")
        // fill picks a (4), then fillText sets free text and drops the pick (5). The list is
        // emptied.
        assertEquals("Rue 5", field.text.toString()); assertNull(ac.picked); assertEquals(5, changes)
        assertEquals(0, field.adapter.count)
        ac.fill(emptyList())
        // An empty list leaves the text and the pick alone and does not notify.
        assertEquals("Rue 5", field.text.toString()); assertEquals(5, changes)
    }
}
