/*
 * Draws a filled circle at a moving point on a SurfaceView from its own thread, which clears the
 * surface to a background color each frame and redraws the circle. The point moves from touch,
 * from per-frame horizontal and vertical sweeps scaled by measured fps, and from a random jitter
 * posted through a Handler. Each new position goes to a listener as x in [0,2] and y in [0,1], and
 * onMove fires every frame from the drawing thread. The first frame sets the radius, the center
 * start point and the bounds from the canvas size. onResume must run before onPause, which joins
 * the thread.
 */
package com.tortavio.catmeow.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.tortavio.catmeow.R
import java.util.Random
import kotlin.math.max

class ScratchView : SurfaceView, Runnable {

    /**
     * 绘制线程
     */
    private var thread: Thread? = null

    /**
     * 帧间隔
     */
    private var frameDurationMs: Long = 0

    /**
     * 可写surface的生命周期持有者
     */
    private lateinit var surfaceHolder: SurfaceHolder

    /**
     * fps
     */
    private var fps: Long = 0

    /**
     * 画笔
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * 是否运行绘制动作中
     */
    @Volatile
    private var running: Boolean = false

    /**
     * Pixels per second: each frame adds speed / fps, so 1000 px/s at 50 fps moves 20 px.
     */
    private var horizontalSpeed: Float = 0f
    private var verticalSpeed: Float = 0f

    /**
     * Any combination may be on at once; the sweeps and the jitter all move the same point.
     */
    private var horizontalPlaying: Boolean = false
    private var verticalPlaying: Boolean = false
    private var interpolationPlaying: Boolean = false

    /**
     * Stays -1 until the first drawn frame centers it.
     */
    @Volatile
    private var pointX: Float = -1f
    @Volatile
    private var pointY: Float = -1f

    /**
     * 单位是像素
     */
    @Volatile
    private var scratchRadius: Float = -1f

    /**
     * Canvas size in pixels, -1 until the first frame; used as the clamp and reversal limits.
     */
    @Volatile
    private var maxX: Int = -1
    @Volatile
    private var maxY: Int = -1

    private lateinit var interRunnable: Runnable
    private var rand: Random = Random()
    /**
     * For the vertical sweep, true means moving up the screen, toward smaller y.
     */
    private var horizontalForward: Boolean = true
    private var verticalForward: Boolean = true

    private var listener: ScratchViewListener? = null

    /**
     * Bound to the looper of the thread that builds the view, so the jitter runs there, not on the
     * drawing thread.
     */
    private var interHandler: Handler = Handler()

    /**
     * 单位ms，默认100ms
     */
    private var interpolationSpeed: Long = 100

    /**
     * 游走幅度，单位是像素
     */
    private var interpolationDepth: Float = 200f

    private val backgroundColor = resources.getColor(R.color.scratch_bg)


    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context,
        attrs
    ) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initialize()
    }

    /**
     * While the surface is invalid the loop spins without drawing until it becomes valid or
     * running goes false.
     */
    override fun run() {
        while (running) {
            if (surfaceHolder.surface.isValid) {
                val canvas = surfaceHolder.lockCanvas()
                // -1 marks the first frame: a 1400 px tall canvas gives radius 100, with the point
                // at the canvas center.
                if (scratchRadius == -1f) {
                    scratchRadius = canvas.height / 14f

                    pointX = canvas.width / 2f
                    pointY = canvas.height / 2f

                    maxX = canvas.width
                    maxY = canvas.height
                }
                // Only update and draw are timed, not the post; 20 ms gives fps 50, and a frame
                // under 1 ms keeps the previous fps.
                val now = System.currentTimeMillis()
                updateFrame()
                drawFrame(canvas)
                frameDurationMs = System.currentTimeMillis() - now
                if (frameDurationMs >= 1) fps = 1000 / frameDurationMs

                surfaceHolder.unlockCanvasAndPost(canvas)
            }
        }
    }

    private fun drawFrame(canvas: Canvas) {
        // Clearing first leaves only the current circle, with no trail.
        canvas.drawColor(backgroundColor)
        canvas.drawCircle(pointX, pointY, scratchRadius, paint)
    }

    private fun initialize() {
        paint.style = Paint.Style.FILL
        surfaceHolder = holder
        paint.color = Color.RED
    }

    private fun updatePosition() {
        // fps is 0 until a frame has been timed, so the sweeps wait for it.
        if (horizontalPlaying && fps > 0) {
            // The point may pass maxX by up to one step before it turns back, and it turns back
            // below 1 px on the left.
            if (horizontalForward) {
                pointX += (horizontalSpeed / fps)
                if (pointX > maxX) horizontalForward = false
            } else {
                pointX -= (horizontalSpeed / fps)
                if (pointX < 1) horizontalForward = true
            }
        }
        if (verticalPlaying && fps > 0) {
            // Here the flag is read inverted: false moves down (larger y) until past maxY, then
            // flips.
            if (!verticalForward) {
                pointY += (verticalSpeed / fps)
                if (pointY > maxY) verticalForward = true
            } else {
                pointY -= (verticalSpeed / fps)
                if (pointY < 1) verticalForward = false
            }
        }
        // Called every frame whether or not the point moved.
        notifyListener(false)
    }

    private fun updateFrame() {
        updatePosition()
    }

    fun isAnimating(): Boolean {
        return horizontalPlaying || verticalPlaying || interpolationPlaying
    }

    /**
     * Retries the join after each interrupt, so it returns only once run() has seen running false
     * and ended.
     */
    fun onPause() {
        running = false
        var retry = true
        while (retry) {
            try {
                thread!!.join()
                retry = false
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds a new thread on each resume, since a finished Thread cannot be restarted.
     */
    fun onResume() {
        running = true
        thread = Thread(this)
        thread!!.start()
    }

    /**
     * Returning true keeps the later move and up events coming; other actions, such as cancel, are
     * ignored.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pointX = event.x
                pointY = event.y
                clampPoint()
                notifyListener(true)
            }
            MotionEvent.ACTION_MOVE -> {
                pointX = event.x
                pointY = event.y
                clampPoint()
                notifyListener(false)
            }
            MotionEvent.ACTION_UP -> {
                listener?.onUp()
            }
        }
        return true
    }

    fun setColor(color: Int) {
        paint.color = color
    }

    /**
     * 1.0 gives 2000 px/s.
     */
    fun setHorizontalSpeed(speedPercent: Float) {
        this.horizontalSpeed = speedPercent * 2000
    }

    /**
     * 1.0 gives 200 px, the largest jitter step per axis.
     */
    fun setInterpolationDepth(depthPercent: Float) {
        this.interpolationDepth = depthPercent * 200
    }

    /**
     * Interval is 100 ms divided by the percent, floored at 0.01: 0.5 gives 200 ms and 0 gives
     * 10000 ms.
     */
    fun setInterpolationSpeed(speedPercent: Float) {
        this.interpolationSpeed = (100 / max(0.01f, speedPercent)).toLong()
    }

    fun setScratchViewListener(listener: ScratchViewListener) {
        this.listener = listener
    }

    fun setVerticalSpeed(speedPercent: Float) {
        this.verticalSpeed = speedPercent * 2000
    }

    fun startHorizontalPlay() {
        horizontalPlaying = true
    }

    fun startInterpolationPlay() {
        interpolationPlaying = true
        // Each tick moves each axis in a random direction by 10% to 100% of the depth, then
        // reschedules itself: with depth 200 a step is 20 to 200 px.
        interRunnable = object : Runnable {
            override fun run() {
                if (rand.nextBoolean()) {
                    pointY += (rand.nextInt(10) + 1) / 100f * interpolationDepth
                } else {
                    pointY -= (rand.nextInt(10) + 1) / 100f * interpolationDepth
                }
                if (rand.nextBoolean()) {
                    pointX += (rand.nextInt(10) + 1) / 100f * interpolationDepth
                } else {
                    pointX -= (rand.nextInt(10) + 1) / 100f * interpolationDepth
                }
                clampPoint()
                interHandler.postDelayed(this, interpolationSpeed)
            }
        }
        interHandler.postDelayed(interRunnable, interpolationSpeed)
    }

    fun startVerticalPlay() {
        verticalPlaying = true
    }

    /**
     * Returns whether another movement is still running.
     */
    fun stopHorizontalPlay(): Boolean {
        horizontalPlaying = false
        return isAnimating()
    }

    fun stopInterpolationPlay(): Boolean {
        interpolationPlaying = false
        // Removes the pending tick, so the self-rescheduling chain stops.
        interHandler.removeCallbacks(interRunnable)
        return isAnimating()
    }

    fun stopVerticalPlay(): Boolean {
        verticalPlaying = false
        return isAnimating()
    }

    /**
     * Keeps the point inside [0, maxX] × [0, maxY].
     */
    private fun clampPoint() {
        if (pointX < 0) pointX = 0f
        if (pointY < 0) pointY = 0f
        if (pointX > maxX) pointX = maxX.toFloat()
        if (pointY > maxY) pointY = maxY.toFloat()
    }

    /**
     * Both branches give pointX / centerLine: with maxX 1000, pointX 750 gives 1.5 and 250 gives
     * 0.5. Y is flipped, so y 300 of 1200 reports 0.75.
     */
    private fun notifyListener(down: Boolean) {
        val centerLine = maxX / 2f
        val adjustedX = if (pointX > centerLine) {
            (pointX - centerLine) / centerLine + 1
        } else {
            pointX / centerLine
        }
        if (down) {
            listener?.onDown(adjustedX, 1 - pointY / maxY)
        } else {
            listener?.onMove(adjustedX, 1 - pointY / maxY)
        }
    }

    interface ScratchViewListener {
        fun onDown(x: Float, y: Float)

        /**
         * @param x [0f,2f]，0f最左，2f最右
         * @param y [0f,1f]，0f最下，1f最上
         */
        fun onMove(x: Float, y: Float)

        fun onUp()
    }
}
