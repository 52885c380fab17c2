/*
 * Two Robolectric shadows let tests run drawing and sound on the host. DisplaySurfaceView gives
 * each shadowed SurfaceView one holder, whose surface and bitmap live as long as the view.
 * RecordingSoundPool writes into static fields that every pool shares and that tests read. Those
 * statics outlive a single test, so their values carry over unless a test resets them.
 */
package com.tortavio.catmeow

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.media.SoundPool
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowSurfaceView
import java.util.Collections

/**
 * Host stand-in for a display: Robolectric's SurfaceView has no surface to draw on. This one hands
 * out a valid surface and a 1000 x 1400 canvas whose fill takes a display's frame, about 16 ms.
 */
@Implements(SurfaceView::class)
class DisplaySurfaceView : ShadowSurfaceView() {
    private val display = object : FakeSurfaceHolder() {
        private val surface = Surface(SurfaceTexture(0))
        private val bitmap = Bitmap.createBitmap(1000, 1400, Bitmap.Config.ARGB_8888)

        override fun getSurface() = surface

        // Every lock hands out a new canvas over the same bitmap, so drawing builds up across
        // frames. Only drawColor sleeps, so a frame that never fills the background is not slowed.
        override fun lockCanvas(): Canvas = object : Canvas(bitmap) {
            override fun drawColor(color: Int) {
                super.drawColor(color)
                Thread.sleep(16)
            }
        }

        // Posting does nothing, so the frame goes nowhere.
        override fun unlockCanvasAndPost(canvas: Canvas) {
        }
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = display
}

/**
 * Host stand-in that records what Robolectric's SoundPool leaves undone: every pool's loads and
 * stream calls in one log, the last rate and volume set, and stream ids apart from sample ids.
 */
@Implements(SoundPool::class)
class RecordingSoundPool : ShadowSoundPool() {
    companion object {
        /**
         * Nothing here clears the log, so tests must clear it themselves.
         */
        val calls: MutableList<String> = Collections.synchronizedList(ArrayList())
        lateinit var last: RecordingSoundPool
        @Volatile var rate = 0f
        @Volatile var volume = 0f
        /**
         * Never reset: the first play returns 101, and ids keep rising across pools and tests.
         */
        var stream = 100
    }

    init {
        last = this
    }

    @Implementation
    override fun load(context: Context, resId: Int, priority: Int): Int {
        calls.add("load $resId")
        return super.load(context, resId, priority)
    }

    @Implementation
    override fun _play(soundID: Int, leftVolume: Float, rightVolume: Float, priority: Int, loop: Int, rate: Float): Int {
        // The parent call still records the played sample for wasResourcePlayed. Its return value
        // is replaced by the next stream id.
        super._play(soundID, leftVolume, rightVolume, priority, loop, rate)
        calls.add("play ${++stream} loop $loop")
        return stream
    }

    @Implementation
    fun pause(streamID: Int) {
        calls.add("pause $streamID")
    }

    @Implementation
    fun resume(streamID: Int) {
        calls.add("resume $streamID")
    }

    @Implementation
    fun stop(streamID: Int) {
        calls.add("stop $streamID")
    }

    @Implementation
    fun setRate(streamID: Int, rate: Float) {
        // Companion is named because the parameter rate hides the field.
        Companion.rate = rate
    }

    @Implementation
    fun setVolume(streamID: Int, leftVolume: Float, rightVolume: Float) {
        // Only the left volume is kept.
        volume = leftVolume
    }
}
