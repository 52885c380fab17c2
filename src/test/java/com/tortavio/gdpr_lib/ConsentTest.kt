/*
 * Robolectric tests check that ScratchActivity passes the consent GDPRManager reports on to the
 * Fabric kits and to the banner's ad request. Setting the default locale decides whether the
 * dialog appears. assertReported turns one report into three checks: Answers is set up for
 * analytics, the Crashlytics core is disabled when crash reports are refused, and npa is "1" on
 * the AdMob request when ads must not be personalised. Fabric.kits and the default locale are
 * global, so the kits are cleared before each test and the locale is restored after it.
 */
package com.tortavio.gdpr_lib

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.google.ads.mediation.admob.AdMobAdapter
import com.tortavio.catmeow.ScratchActivity
import io.fabric.sdk.android.Fabric
import kotlinx.android.synthetic.main.activity_scratch.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    /**
     * Captured when the test object is built, before any test changes it.
     */
    private val locale = Locale.getDefault()
    private val started = ArrayList<ActivityController<ScratchActivity>>()

    @Before
    fun reset() {
        ScratchActivity.COUNTER = 5
        // Without this, kits from an earlier activity would make assertReported pass.
        Fabric.kits.clear()
    }

    @After
    fun stop() {
        // The default locale belongs to the whole JVM and would otherwise reach later tests.
        started.forEach { it.pause() }
        Locale.setDefault(locale)
    }

    @Test
    fun outsideTheEeaEverythingIsAllowedAtOnceAndTheButtonIsHidden() {
        val activity = start()
        assertEquals(View.GONE, activity.gdprButton.visibility)
        assertNull(dialog(activity))
        assertReported(activity, analytics = true, crashReports = true, personalizedAds = true)
    }

    @Test
    fun insideTheEeaTheDialogsAnswerIsStoredReportedAndOfferedAgain() {
        Locale.setDefault(Locale.GERMANY)
        val activity = start()
        assertEquals(View.VISIBLE, activity.gdprButton.visibility)
        // No kit is set up while the dialog waits for an answer.
        assertTrue(Fabric.kits.isEmpty())
        // Checked as ScratchActivity asks: analytics only. Swap analytics for crash reports.
        val dialog = dialog(activity)!!
        // Clicking a position toggles its check: analytics goes off, then crash reports go on.
        dialog.listView.performItemClick(null, 0, 0)
        dialog.listView.performItemClick(null, 1, 1)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets work queued on the main looper by the click finish before the kits are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertReported(activity, analytics = false, crashReports = true, personalizedAds = false)

        Fabric.kits.clear()
        val next = start()
        // The stored answer is replayed without a dialog.
        assertNull(dialog(next))
        assertReported(next, analytics = false, crashReports = true, personalizedAds = false)
        next.gdprButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val again = dialog(next)!!.listView
        // The reopened dialog shows the stored answer, not the activity's defaults.
        assertEquals(listOf(false, true, false), (0..2).map { again.isItemChecked(it) })
    }

    @Test
    fun cancellingBeforeAnyAnswerRefusesAllAndStoresNothing() {
        Locale.setDefault(Locale.GERMANY)
        val activity = start()
        // A cancel is reported as all refused but stores nothing, so the next start shows the
        // dialog again.
        dialog(activity)!!.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertReported(activity, analytics = false, crashReports = false, personalizedAds = false)
        Fabric.kits.clear()
        assertTrue(dialog(start()) != null)
    }

    private fun start(): ScratchActivity {
        val controller = Robolectric.buildActivity(ScratchActivity::class.java).setup()
        started.add(controller)
        return controller.get()
    }

    private fun dialog(activity: ScratchActivity): AlertDialog? {
        // Null when no dialog was shown.
        val fragment = activity.supportFragmentManager.findFragmentByTag(GDPRManager.DIALOG_TAG) as GDPRDialog?
        return fragment?.dialog as AlertDialog?
    }

    private fun assertReported(activity: ScratchActivity, analytics: Boolean, crashReports: Boolean, personalizedAds: Boolean) {
        assertEquals(analytics, Fabric.kits.any { it is Answers })
        // single() also fails if Crashlytics was set up twice or not at all.
        assertEquals(!crashReports, Fabric.kits.filterIsInstance<Crashlytics>().single().core.disabled)
        // The banner must have loaded a request by now. Extras are null when no AdMob bundle was
        // added, which counts as personalised.
        val extras = activity.adView.request!!.getNetworkExtrasBundle(AdMobAdapter::class.java)
        assertEquals(if (personalizedAds) null else "1", extras?.getString("npa"))
    }
}
