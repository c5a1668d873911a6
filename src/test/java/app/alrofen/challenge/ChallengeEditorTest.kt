/*
 * Drives the challenge editor inside MainActivity through four flows: creating a challenge with
 * steps, refusing a duplicate name, editing and reordering steps, and leaving before the editor
 * has loaded. Each test acts through views, toolbar menus and the latest alert dialog, calling
 * idle() after every action. It then compares stored(), a flat dump of the provider's challenges
 * and steps, with an expected string.
 */
package app.alrofen.challenge

import android.Manifest
import android.app.Application
import android.app.Dialog.BUTTON_NEGATIVE
import android.app.Dialog.BUTTON_NEUTRAL
import android.app.Dialog.BUTTON_POSITIVE
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.*
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.alrofen.*
import app.alrofen.challenges.ChallengeEditFragment
import app.alrofen.database.MyContentProvider.Companion.CHALLENGES_URI
import app.alrofen.database.MyContentProvider.Companion.STEPS_URI
import app.alrofen.main.MainActivity
import app.analytics.DurationPickerSheet
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.slider.Slider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class ChallengeEditorTest {
    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.container)
    private fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun MainActivity.steps() = findViewById<RecyclerView>(R.id.recyclerView)
    private fun MainActivity.menu(bar: Int, id: Int) = findViewById<MaterialToolbar>(bar).menu.performIdentifierAction(id, 0).also { idle() }
    /**
     * Always acts on the most recent dialog, so it must follow the action that opened the intended
     * one.
     */
    private fun press(button: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick().also { idle() }
    /**
     * Passes only when the error view shows exactly that one text; texts() skips hidden views, so
     * a hidden error gives an empty list and fails.
     */
    private fun MainActivity.error(id: Int, text: Int) = assertEquals(listOf(app.getString(text)), findViewById<View>(id).texts())

    /** Stored challenges (name icon days time) | steps (name seconds order) */
    private fun stored() = listOf(CHALLENGES_URI to listOf(1, 2, 3, 4), STEPS_URI to listOf(2, 4, 5)).joinToString(" | ") { (uri, cols) ->
        app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) cols.joinToString(" ") { "${c.getString(it)}" } else null }.joinToString(", ") } }
    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    /** Enter the step's name and duration (minutes) and save */
    private fun MainActivity.saveStep(name: String, minutes: Int = 0) {
        type(R.id.step_edit_name_et, name)
        // With 0 minutes the duration is left alone, which stores 0 seconds for a new step and
        // keeps the old duration when renaming.
        if (minutes > 0) {
            click(R.id.step_edit_duration_card)
            val sheet = supportFragmentManager.fragments.filterIsInstance<DurationPickerSheet>().single().requireView()
            sheet.findViewById<Slider>(R.id.sMinutes).value = minutes.toFloat()
            sheet.findViewById<View>(R.id.bnOk).performClick(); idle()
        }
        click(R.id.step_edit_fab)
    }

    /** Long-press a row and drag it to another row */
    private fun RecyclerView.drag(from: Int, to: Int) {
        val y0 = row(from).run { top + height / 2f }
        val y1 = row(to).top.toFloat()
        val t = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(t, t, ACTION_DOWN, 10f, y0, 0))
        // Holding still for a second passes the long-press timeout, so the drag starts before any
        // move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A one-pixel move comes first, then the jump to the target row's top and the release;
        // event times fall after the one-second hold.
        for ((action, y) in listOf(ACTION_MOVE to y0 - 1, ACTION_MOVE to y1, ACTION_UP to y1))
            dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, action, 10f, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); idle()
    }

    @Before
    fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun createWithTwoStepsShowsItInTheList() = with(startApp().get()) {
        click(R.id.fab_add_challenge)
        // The Up icon, tinted through the theme, is drawn (not transparent)
        val upIcon = findViewById<MaterialToolbar>(R.id.challengeEditToolbar).navigationIcon!!.apply { setBounds(0, 0, 24, 24) }
        // The icon is drawn into a 24×24 bitmap and its centre pixel sampled; alpha above 0 means
        // something was painted there.
        assertTrue(Color.alpha(Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888).also { upIcon.draw(Canvas(it)) }.getPixel(12, 12)) > 0)
        click(R.id.addStepView)
        // Saving a step with no name stays in the step editor and shows the empty-name error.
        click(R.id.step_edit_fab)
        error(R.id.step_edit_name_error_tv, R.string.err_empty_name)
        saveStep("Stretch", minutes = 2)
        click(R.id.addStepView)
        saveStep("Breathe")
        assertTrue(steps().texts().containsAll(listOf("Stretch", "Breathe")))
        click(R.id.saveBtn)
        error(R.id.nameErrorView, R.string.but_ChallengeExist_Null)
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click(R.id.reminderDaysCard)
        // This pair of presses ends with every day chosen: the days view shows the everyday label,
        // and the stored days read 1111111.
        press(BUTTON_NEUTRAL); press(BUTTON_POSITIVE)
        assertTrue(app.getString(R.string.item_Reminder_Everyday) in findViewById<View>(R.id.reminderDaysView).texts())
        type(R.id.nameEditText, "Morning")
        click(R.id.saveBtn)
        assertTrue(shown() is ChallengesFragment)
        // The icon and time were never set here, so both come from the editor. Stretch's 2 minutes
        // are stored as 120 seconds, and the steps are numbered 1 and 2 in list order.
        assertEquals("Morning 😀 1111111 0000 | Stretch 120 1, Breathe 0 2", stored())
    }

    @Test
    fun aNameUsedIgnoringCaseIsRefusedAndLeavingDiscards() {
        addChallenge("Yoga")
        with(startApp().get()) {
            click(R.id.fab_add_challenge)
            // Leading and trailing spaces plus mixed case still match the stored Yoga.
            type(R.id.nameEditText, " yOGA ")
            click(R.id.saveBtn)
            error(R.id.nameErrorView, R.string.substring_ChallengeExist_Found)
            onBackPressedDispatcher.onBackPressed(); idle()
            // Leaving with unsaved edits opens the exit dialog instead of closing the editor; its
            // negative button discards the edits.
            assertTrue(supportFragmentManager.fragments.last() is ChallengeEditExitDialog)
            press(BUTTON_NEGATIVE)
            assertTrue(shown() is ChallengesFragment)
        }
        // Only the seeded row remains, with no reminders and no steps, hence nothing after the
        // bar.
        assertEquals("Yoga ⭐ null null | ", stored())
    }

    @Test
    fun editRenamesEditsDeletesAndReordersSteps() {
        addChallenge("Yoga", "🧘", listOf("Sun" to 60, "Moon" to 30, "Star" to 10, "Tree" to 5))
        with(startApp().get()) {
            val list = findViewById<RecyclerView>(R.id.challenge_list_view)
            // Polls up to 200 times, 10 ms apart, until the list loader fills the adapter.
            repeat(200) { if (list.adapter!!.itemCount == 0) { Thread.sleep(10); idle() } }
            list.row(0).performClick(); idle()
            menu(R.id.challenge_dashboard_toolbar, R.id.challenge_action_edit)
            assertEquals("Yoga", findViewById<EditText>(R.id.nameEditText).text.toString())
            // Sun is renamed Sunrise and Moon is deleted by its row button, leaving Sunrise, Star,
            // Tree. Row 2 is then Tree, deleted from the step editor's menu. Dragging row 1 over
            // row 0 leaves Star, Sunrise.
            steps().row(0).performClick(); idle()
            saveStep("Sunrise")
            steps().row(1).findViewById<View>(R.id.delete_step).performClick(); idle()
            press(BUTTON_POSITIVE)
            steps().row(2).performClick(); idle()
            menu(R.id.step_edit_toolbar, R.id.menu_step_edit_delete)
            press(BUTTON_POSITIVE)
            steps().drag(1, 0)
            type(R.id.nameEditText, "Hatha")
            click(R.id.saveBtn)
        }
        // Orders are renumbered 1 and 2 after the deletions and the drag, and Sunrise keeps Sun's
        // 60 seconds.
        assertEquals("Hatha 🧘 null null | Star 10 1, Sunrise 60 2", stored())
    }

    @Test
    fun rotatingOrGoingBackBeforeTheChallengeHasLoadedReturnsToTheList() {
        addChallenge("Yoga")
        val controller = startApp()
        // The first pass leaves by recreating the activity, the second by Back. controller.get()
        // is read anew each pass, so the second pass works on the recreated activity.
        for (leave in listOf({ controller.recreate() }, { controller.get().onBackPressedDispatcher.onBackPressed() })) with(controller.get()) {
            val list = findViewById<RecyclerView>(R.id.challenge_list_view)
            repeat(200) { if (list.adapter!!.itemCount == 0) { Thread.sleep(10); idle() } }
            list.row(0).performClick(); idle()
            // An executor that drops tasks leaves the editor shown with its data still pending.
            ShadowPausedAsyncTask.overrideExecutor { } // the editor's load never finishes
            menu(R.id.challenge_dashboard_toolbar, R.id.challenge_action_edit)
            assertTrue(shown() is ChallengeEditFragment)
            leave(); idle()
            assertTrue(controller.get().shown() is ChallengesFragment)
            // Restores in-place execution so the next pass can load the list.
            ShadowPausedAsyncTask.overrideExecutor { it.run() }
        }
    }
}
