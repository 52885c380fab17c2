/*
 * Robolectric tests drive ScratchActivity through its views. They judge it by the call log and the
 * last rate and volume that RecordingSoundPool keeps, and by a few private ScratchView fields read
 * through reflection. Each test starts from a set-up activity whose first frame has been drawn,
 * with the shared log cleared and the interstitial counter reset to 5. Drawing runs on its own
 * thread, and each frame takes about 16 ms on DisplaySurfaceView. So values that depend on a frame
 * are awaited with waitFor, not asserted at once.
 */
package com.tortavio.catmeow

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import com.tortavio.catmeow.widget.ScratchView
import com.tortavio.catmeow.widget.SelectableImageView
import kotlinx.android.synthetic.main.activity_scratch.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScratchActivityTest {
    private lateinit var controller: ActivityController<ScratchActivity>
    private lateinit var activity: ScratchActivity
    private val calls = RecordingSoundPool.calls

    @Before
    fun start() {
        // COUNTER is static and carries over between tests unless it is set here.
        ScratchActivity.COUNTER = 5
        calls.clear()
        // Reset so that the wait below cannot pass on a rate left by an earlier test.
        RecordingSoundPool.rate = 0f
        // setup() runs create, start, resume and visible, so drawing has begun by the time it
        // returns.
        controller = Robolectric.buildActivity(ScratchActivity::class.java).setup()
        activity = controller.get()
        // The first frame sizes the pad and centres the point: rate 1, volume 0.5.
        waitFor { RecordingSoundPool.rate == 1f && RecordingSoundPool.volume == 0.5f }
    }

    @After
    fun stop() {
        // Pausing ends the drawing thread, so it does not keep changing the shared values during
        // later tests.
        controller.pause()
    }

    @Test
    fun startsFullScreenWithSlidersOffAndSampleOneLoaded() {
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        for (slider in listOf(activity.horizontalSpeed, activity.verticalSpeed, activity.interpolationSpeed, activity.interpolationDepth)) {
            assertFalse(slider.isEnabled)
        }
        assertEquals(8, activity.sampleSpinner.adapter.count)
        assertEquals("Purr", activity.sampleSpinner.adapter.getItem(7))
        // The first sample is the first thing loaded.
        assertEquals("load ${R.raw.cat_meow_1}", calls[0])
    }

    @Test
    fun scratchPlaysAtTheTouchedRateAndVolumeAndPausesOnLift() {
        // On the 1000 x 1400 pad these points fit rate = x / 500 and volume = 1 − y / 1400. (750,
        // 350) gives 1.5 and 0.75, (250, 1050) gives 0.5 and 0.25, and the centre (500, 700) gives
        // the 1 and 0.5 awaited at start.
        touch(MotionEvent.ACTION_DOWN, 750f, 350f)
        // Read after the touch, so it is the id that this play just took.
        val stream = RecordingSoundPool.stream
        assertEquals("play $stream loop -1", calls.last())
        assertTrue(RecordingSoundPool.last.wasResourcePlayed(R.raw.cat_meow_1))
        waitFor { RecordingSoundPool.rate == 1.5f && RecordingSoundPool.volume == 0.75f }

        touch(MotionEvent.ACTION_MOVE, 250f, 1050f)
        waitFor { RecordingSoundPool.rate == 0.5f && RecordingSoundPool.volume == 0.25f }

        // Lifting pauses rather than stops, so the next touch resumes the same stream instead of
        // playing a new one.
        touch(MotionEvent.ACTION_UP)
        assertEquals("pause $stream", calls.last())
        touch(MotionEvent.ACTION_DOWN, 750f, 350f)
        assertEquals("resume $stream", calls.last())
    }

    @Test
    fun choosingASoundLoadsItInAFreshPoolThatStaysPaused() {
        val oldPool = RecordingSoundPool.last
        activity.sampleSpinner.setSelection(7)
        // Idling the main looper lets the queued selection take effect before the pool is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(oldPool, RecordingSoundPool.last)
        assertEquals("load ${R.raw.cat_purr_1}", calls.last())

        // Nothing reports the load by itself. Marking it done sets off the activity's load
        // handling, which plays the new sample and pauses it at once.
        RecordingSoundPool.last.notifyResourceLoaded(R.raw.cat_purr_1, true)
        val stream = RecordingSoundPool.stream
        assertEquals(listOf("play $stream loop -1", "pause $stream"), calls.takeLast(2))
    }

    @Test
    fun eachModeButtonTogglesItsModeTintSlidersAndSound() {
        // Each lambda reads what its mode changes: rate, then volume, then both. rate * 10 +
        // volume changes if either part does.
        assertModeToggles(activity.horizontal, activity.horizontalSpeed) { RecordingSoundPool.rate }
        assertModeToggles(activity.vertical, activity.verticalSpeed) { RecordingSoundPool.volume }
        assertModeToggles(activity.interpolation, activity.interpolationSpeed, activity.interpolationDepth) {
            RecordingSoundPool.rate * 10 + RecordingSoundPool.volume
        }
    }

    @Test
    fun theSoundStartsWithTheFirstModeAndStopsWithTheLast() {
        activity.horizontal.performClick()
        activity.vertical.performClick()
        activity.horizontal.performClick()
        // While any mode is on the sound keeps going: only the first mode plays, and only turning
        // off the last one stops.
        assertEquals(listOf("play ${RecordingSoundPool.stream} loop -1"), calls.filter { it.startsWith("play") })
        assertFalse(calls.contains("stop ${RecordingSoundPool.stream}"))
        activity.vertical.performClick()
        assertEquals("stop ${RecordingSoundPool.stream}", calls.last())
    }

    @Test
    fun aSweepOnWhenTheFirstFrameIsDrawnStaysOnThePad() {
        controller.pause()
        // Built without resume, so horizontal mode is on before the first frame is drawn.
        controller = Robolectric.buildActivity(ScratchActivity::class.java).create().start()
        controller.get().horizontal.performClick()
        controller.resume()
        waitFor { RecordingSoundPool.rate > 1f }
        // 2 is the rate at the pad's right edge (x 1000), so the point moved but stayed on the
        // pad.
        assertTrue(RecordingSoundPool.rate <= 2f)
    }

    @Test
    fun jitterTurnedOffBeforeItsFirstStepStaysOff() {
        activity.interpolation.performClick()
        activity.interpolation.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The drawing thread runs outside the looper, so real time must pass as well.
        Thread.sleep(100)
        assertEquals(1f, RecordingSoundPool.rate)
        assertEquals(0.5f, RecordingSoundPool.volume)
    }

    @Test
    fun slidersMapProgressToSpeedAndDepthFactors() {
        // Worked numbers: the two speed sliders give 20 per step (50 → 1000, 150 → 3000).
        // Interpolation speed gives 4 per step as a Long (50 → 200), and depth gives 2 per step
        // (150 → 300).
        assertEquals(2000f, scratchField("horizontalSpeed"))
        activity.horizontalSpeed.progress = 50
        activity.verticalSpeed.progress = 150
        activity.interpolationSpeed.progress = 50
        activity.interpolationDepth.progress = 150
        assertEquals(1000f, scratchField("horizontalSpeed"))
        assertEquals(3000f, scratchField("verticalSpeed"))
        assertEquals(200L, scratchField("interpolationSpeed"))
        assertEquals(300f, scratchField("interpolationDepth"))
    }

    @Test
    fun pauseStopsDrawingAndSoundAndResumeRestartsThem() {
        touch(MotionEvent.ACTION_DOWN, 750f, 350f)
        controller.pause()
        // After a touch, pause stops the stream and ends the drawing thread.
        assertEquals("stop ${RecordingSoundPool.stream}", calls.last())
        assertFalse((scratchField("thread") as Thread).isAlive)

        controller.resume()
        assertTrue((scratchField("thread") as Thread).isAlive)
        // Resume restarts drawing but no sound while no mode is on. Once a mode is on, resume
        // plays again.
        assertEquals("stop ${RecordingSoundPool.stream}", calls.last())

        activity.horizontal.performClick()
        controller.pause()
        controller.resume()
        assertEquals("play ${RecordingSoundPool.stream} loop -1", calls.last())
    }

    @Test
    fun interstitialShowsOnTheFifthCountedActionThenOnEveryTenth() {
        ScratchActivity.COUNTER = 5
        // Worked count: starting at 5, each lift adds one, so four lifts give 9. The fifth resets
        // the counter to 0, and ten more lifts reach the same point and return it to 0.
        repeat(4) { touch(MotionEvent.ACTION_UP) }
        assertEquals(9, ScratchActivity.COUNTER)
        touch(MotionEvent.ACTION_UP)
        assertEquals(0, ScratchActivity.COUNTER)
        // Shown only if the closed ad was loaded again.
        repeat(10) { touch(MotionEvent.ACTION_UP) }
        assertEquals(0, ScratchActivity.COUNTER)
    }

    /**
     * Runs one mode through a full cycle and expects no other mode to be on, since play and stop
     * follow only the first and last mode.
     */
    private fun assertModeToggles(button: SelectableImageView, vararg sliders: SeekBar, position: () -> Float) {
        val before = position()
        button.performClick()
        assertSelected(button, true, sliders)
        assertEquals("play ${RecordingSoundPool.stream} loop -1", calls.last())
        // The mode moves the point by itself.
        waitFor {
            // Each poll also advances the main looper by 100 ms, for mode work posted there.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            position() != before
        }
        button.performClick()
        assertSelected(button, false, sliders)
        assertEquals("stop ${RecordingSoundPool.stream}", calls.last())
    }

    private fun assertSelected(button: SelectableImageView, selected: Boolean, sliders: Array<out SeekBar>) {
        assertEquals(selected, button.isSelected)
        val tint = ContextCompat.getColor(activity, if (selected) R.color.selected else R.color.unselected)
        assertEquals(PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY), button.colorFilter)
        sliders.forEach { assertEquals(selected, it.isEnabled) }
    }

    private fun touch(action: Int, x: Float = 0f, y: Float = 0f) {
        // Sent straight to scratchView with zero times and meta state.
        activity.scratchView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    /**
     * Reflection reads private fields of ScratchView.
     */
    private fun scratchField(name: String): Any {
        val field = ScratchView::class.java.getDeclaredField(name)
        field.isAccessible = true
        return field.get(activity.scratchView)
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 10 ms and fails with "timed out" if the condition is still false after 5 s.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }
}
