/*
 * Turns touches on a ScratchView into a looping cat sound: the horizontal position sets the
 * playback rate and the vertical position sets the volume of one SoundPool stream. Three toggle
 * buttons start automatic ScratchView motion modes that keep the sound running without a touch,
 * and seek bars set each mode's speed. The playing flag, streamId and the current pool are shared
 * by every path that starts, pauses or stops the sound. GDPR consent, reported through
 * onConsentChange, decides which Fabric kits run and whether ad requests are personalized. Many
 * user actions also count toward showing an interstitial ad.
 */
package com.tortavio.catmeow

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.core.CrashlyticsCore
import com.tortavio.catmeow.widget.ScratchView
import com.tortavio.gdpr_lib.GDPRManager
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import io.fabric.sdk.android.Fabric
import kotlinx.android.synthetic.main.activity_scratch.*

class ScratchActivity : AppCompatActivity(), ScratchView.ScratchViewListener,
    View.OnClickListener, SeekBar.OnSeekBarChangeListener,
    AdapterView.OnItemSelectedListener,
    GDPRManager.GDPRListener {

    // Rebuilt by every loadSample call, with one stream at most, so any new play() replaces the
    // one stream that is sounding.
    private var soundPool: SoundPool? = null
    // Last vertical touch value from onMove, used for both the left and right channels.
    private var volume = 0.0f
    // Tells startPlayback whether to create a stream with play() or resume the paused one. onUp
    // pauses without clearing it, and only stopPlayback clears it.
    private var playing = false
    // Assigned only in onConsentChange. Reading a lateinit before it is assigned throws, so
    // showAdIfReady relies on that callback having run first.
    private lateinit var mInterstitialAd: InterstitialAd
    // Last horizontal touch value from onMove, reused whenever a new stream is started.
    private var rate = 1.0f

    // Sample id from the current pool's load(), and -1 before the first load.
    private var playSampleId = -1
    // Id of the pool's looping stream. It is overwritten by each play(), and stop, pause and
    // setRate all target it.
    private var streamId = -1


    // Registers Answers only when analytics is allowed. Crashlytics is always registered, but its
    // core is disabled when crash reports are refused.
    override fun onConsentChange(analyticsAllowed: Boolean, crashReportsAllowed: Boolean, personalizedAds: Boolean) {
        if (analyticsAllowed) {
            Fabric.with(this, Answers())
        }
        val crashlyticsKit = Crashlytics.Builder()
            .core(CrashlyticsCore.Builder().disabled(!crashReportsAllowed).build())
            .build()
        Fabric.with(this, crashlyticsKit)

        // Initialize ads
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        // Personalization is decided by asking GDPRManager, not by the personalizedAds argument.
        // The same check is repeated for each request below.
        val adRequest : AdRequest
        if (GDPRManager.instance().isPersonalizedAds(applicationContext)) {
            // Personalized ads are allowed.
            adRequest = AdRequest.Builder().build()
        } else {
            // Request non-personalized ads.
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()
        }
        // Loads the banner that onPause and onResume pause and resume.
        adView.loadAd(adRequest)


        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        // Each time an interstitial closes, a new one is requested, so the next showAdIfReady can
        // find one loaded. Consent is checked again when that happens.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                val adRequest : AdRequest
                if (GDPRManager.instance().isPersonalizedAds(applicationContext)) {
                    // Personalized ads are allowed.
                    adRequest = AdRequest.Builder().build()
                } else {
                    // Request non-personalized ads.
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    adRequest = AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()
                }
                mInterstitialAd.loadAd(adRequest)
            }
        }
        // First interstitial request. Without it, isLoaded would stay false until an ad had
        // closed.
        val interstitialRequest : AdRequest
        if (GDPRManager.instance().isPersonalizedAds(applicationContext)) {
            // Personalized ads are allowed.
            interstitialRequest = AdRequest.Builder().build()
        } else {
            // Request non-personalized ads.
            val extras = Bundle()
            extras.putString("npa", "1")
            interstitialRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()
        }
        mInterstitialAd.loadAd(interstitialRequest)
    }

    companion object {
        /**
         * Interaction count for interstitials, kept on the class rather than the instance.
         * Starting at 5 makes the fifth call to showAdIfReady reach 10.
         */
        var COUNTER = 5
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Lets the hardware volume keys adjust the media stream that the samples play on.
        volumeControlStream = AudioManager.STREAM_MUSIC
        setContentView(R.layout.activity_scratch)
        scratchView.setScratchViewListener(this)
        scratchView.setColor(resources.getColor(R.color.colorAccent))

        horizontal.setOnClickListener(this)
        vertical.setOnClickListener(this)
        interpolation.setOnClickListener(this)

        // Matches the spinner's default branch, so the pool has a sample before any selection.
        loadSample(R.raw.cat_meow_1)

        // Each speed bar stays disabled until its mode is toggled on. Max 200 with progress 100
        // maps to factor 1.0 through progressToRate. The listener is attached first, so a change
        // in progress here already reaches ScratchView.
        horizontalSpeed.isEnabled = false
        horizontalSpeed.setOnSeekBarChangeListener(this)
        horizontalSpeed.max = 200
        horizontalSpeed.progress = 100

        verticalSpeed.isEnabled = false
        verticalSpeed.setOnSeekBarChangeListener(this)
        verticalSpeed.max = 200
        verticalSpeed.progress = 100

        interpolationSpeed.isEnabled = false
        interpolationSpeed.setOnSeekBarChangeListener(this)
        interpolationSpeed.max = 200
        interpolationSpeed.progress = 100

        interpolationDepth.isEnabled = false
        interpolationDepth.setOnSeekBarChangeListener(this)
        interpolationDepth.max = 200
        interpolationDepth.progress = 100

        val adapter = ArrayAdapter.createFromResource(
            this,
            R.array.samples_array, R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)

        sampleSpinner.adapter = adapter
        sampleSpinner.onItemSelectedListener = this

        // The consent button is shown only where GDPRManager says consent is needed.
        gdprButton.setVisibility(
            if (GDPRManager.instance().needGDPR(applicationContext)) View.VISIBLE else View.GONE
        )
        gdprButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                GDPRManager.instance().showDialog(
                    supportFragmentManager, true, false,
                    false, true, this@ScratchActivity
                )
            }
        })
        // Registers this activity as the consent listener. Ads and reporting are set up only in
        // onConsentChange.
        GDPRManager.instance().start(
            applicationContext, supportFragmentManager,
            true, false, false, true, this
        )
    }

    // onMove runs first so that rate and volume come from the touch point before the stream plays
    // or resumes.
    override fun onDown(x: Float, y: Float) {
        onMove(x, y)
        startPlayback()
    }

    // Positions 1 to 7 pick the other samples, and position 0 or any other value falls back to
    // cat_meow_1.
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        showAdIfReady()
        loadSample(
            when (position) {
                1 -> {
                    R.raw.cat_meow_2
                }
                2 -> {
                    R.raw.cat_meow_3
                }
                3 -> {
                    R.raw.cat_meow_4
                }
                4 -> {
                    R.raw.cat_meow_5
                }
                5 -> {
                    R.raw.cat_meow_6
                }
                6 -> {
                    R.raw.cat_angry_1
                }
                7 -> {
                    R.raw.cat_purr_1
                }
                else -> {
                    R.raw.cat_meow_1
                }
            }
        )
    }

    // Values are passed to SoundPool unchanged. SoundPool's documented ranges are 0.5 to 2.0 for
    // rate and 0.0 to 1.0 for volume.
    override fun onMove(x: Float, y: Float) {
        rate = x
        volume = y
        soundPool?.setVolume(streamId, volume, volume)
        soundPool?.setRate(streamId, rate)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    // A null view fails at the !! check.
    override fun onClick(view: View?) {
        showAdIfReady()
        if (view!! == horizontal) {
            val isOn = horizontal.toggle()
            horizontalSpeed.isEnabled = isOn

            if (isOn) {
                // A new stream is started only when no mode was already animating, because a
                // running mode is already sounding. This path calls play directly and does not
                // change playing.
                val shouldNotPlay = scratchView.isAnimating()
                scratchView.startHorizontalPlay()
                if (!shouldNotPlay) {
                    streamId = soundPool!!.play(playSampleId, volume, volume, 1, -1, rate)
                }
            } else {
                // A true result means another mode is still animating, so the sound keeps going.
                val shouldNotStop = scratchView.stopHorizontalPlay()
                if (!shouldNotStop) {
                    stopPlayback()
                }
            }
        } else if (view == vertical) {
            val isOn = vertical.toggle()
            verticalSpeed.isEnabled = isOn
            if (isOn) {
                val shouldNotPlay = scratchView.isAnimating()
                scratchView.startVerticalPlay()
                if (!shouldNotPlay) {
                    streamId = soundPool!!.play(playSampleId, volume, volume, 1, -1, rate)
                }
            } else {
                val shouldNotStop = scratchView.stopVerticalPlay()
                if (!shouldNotStop) {
                    stopPlayback()
                }
            }
        } else if (view == interpolation) {
            val isOn = interpolation.toggle()
            interpolationSpeed.isEnabled = isOn
            interpolationDepth.isEnabled = isOn
            if (isOn) {
                val shouldNotPlay = scratchView.isAnimating()
                scratchView.startInterpolationPlay()
                if (!shouldNotPlay) {
                    streamId = soundPool!!.play(playSampleId, volume, volume, 1, -1, rate)
                }
            } else {
                val shouldNotStop = scratchView.stopInterpolationPlay()
                if (!shouldNotStop) {
                    stopPlayback()
                }
            }
        }
    }

    // Both branches equal progress/100. For example, 50 gives 0.5, 100 gives 1.0, 150 gives 1.5
    // and 200 gives 2.0.
    private fun progressToRate(progress: Int) : Float {
        return if (progress < 100) {
            progress/100f
        } else {
            1 + (progress-100)/100f
        }
    }

    // Stopping the stream also clears playing, so onResume's startPlayback creates a new stream
    // rather than resuming one.
    override fun onPause() {
        adView.pause()
        super.onPause()
        scratchView.onPause()
        stopPlayback()
    }

    // The depth bar uses the same 0 to 2.0 mapping as the speed bars.
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (seekBar == horizontalSpeed) {
            scratchView.setHorizontalSpeed(progressToRate(progress))
        } else if (seekBar == verticalSpeed) {
            scratchView.setVerticalSpeed(progressToRate(progress))
        } else if (seekBar == interpolationSpeed) {
            scratchView.setInterpolationSpeed(progressToRate(progress))
        } else if (seekBar == interpolationDepth) {
            scratchView.setInterpolationDepth(progressToRate(progress))
        }
    }

    // Sound restarts only if a mode is still animating, and not for a plain touch that was
    // interrupted.
    override fun onResume() {
        super.onResume()
        adView.resume()
        scratchView.onResume()
        if (scratchView.isAnimating()) {
            startPlayback()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the pool that the latest loadSample built.
        soundPool?.release()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    // Releasing a seek bar counts as one interaction toward an interstitial.
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        showAdIfReady()
    }

    // While a mode animates, lifting the finger leaves the sound running. Otherwise the stream is
    // paused, not stopped, so the next onDown can resume it.
    override fun onUp() {
        showAdIfReady()
        if (!scratchView.isAnimating()) {
            soundPool?.pause(streamId)
        }
    }

    // The old stream id belongs to the old pool, so that stream is stopped before the pool is
    // released.
    private fun loadSample(sampleRes: Int) {
        if (soundPool != null) {
            soundPool!!.stop(streamId)
            soundPool!!.release()
        }
        soundPool = SoundPool.Builder().setMaxStreams(1).setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        ).build()
        // load() is asynchronous, and the sample can play only once the listener below reports it.
        playSampleId = soundPool!!.load(this, sampleRes, 1)
        soundPool!!.setOnLoadCompleteListener(object : SoundPool.OnLoadCompleteListener {
            override fun onLoadComplete(sp: SoundPool?, sampleId: Int, status: Int) {
                // Ignores completions for any sample id other than the one just requested. The
                // status value is not checked.
                if (sampleId == playSampleId) {
                    // This sample just finished loading
                    if (scratchView.isAnimating()) {
                        streamId = sp!!.play(playSampleId, volume, volume, 1, -1, rate)
                    } else {
                        // Plays and then pauses at once, so a stream id exists. With playing still
                        // true, startPlayback only resumes, and onMove can adjust the stream.
                        streamId = sp!!.play(playSampleId, volume, volume, 1, -1, rate)
                        sp.pause(streamId)
                    }
                }
            }

        })
    }

    // The first start creates the looping stream (-1 loops forever). Later starts resume whatever
    // onUp or loadSample paused.
    private fun startPlayback() {
        if (!playing) {
            playing = true
            streamId = soundPool?.play(playSampleId, volume, volume, 1, -1, rate)!!
        } else {
            // Resume the paused sound
            soundPool?.resume(streamId)
        }
    }

    // Clears playing so the next startPlayback creates a new stream instead of resuming a stopped
    // one.
    private fun stopPlayback() {
        playing = false
        soundPool?.stop(streamId)
    }

    // Starting from 5, the fifth call reaches 10. After an ad shows, the count resets to 0, so ten
    // more calls are needed. If no ad is loaded, every later call tries again.
    private fun showAdIfReady() {
        COUNTER++
        if (COUNTER >= 10) {
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
                COUNTER = 0
            }
        }
    }
}
