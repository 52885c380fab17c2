/*
 * Decides from the default locale's country whether consent is needed, and keeps the answer in the
 * private "gdpr_lib" preferences under KEYS. start reports everything allowed outside the listed
 * countries, or replays a stored answer, or else hands off to showDialog. showDialog passes the
 * default flags, cancelability and listener to a GDPRDialog, which writes the answer and calls
 * back. reportStored serves both start and the dialog's cancel path. The class holds no state of
 * its own: instance() always gives the one object, and everything lasting lives in the
 * preferences.
 */
package com.tortavio.gdpr_lib

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import java.util.Locale

/**
 * Asks users in the European Economic Area, the United Kingdom and Switzerland for consent to
 * analytics, crash reports and personalised ads, stores the answer and reports it to a listener.
 */
class GDPRManager private constructor() {

    interface GDPRListener {
        /**
         * Arguments follow KEYS order.
         */
        fun onConsentChange(analyticsAllowed: Boolean, crashReportsAllowed: Boolean, personalizedAds: Boolean)
    }

    companion object {
        internal const val DIALOG_TAG = "gdpr_dialog"

        /**
         * The answer's keys, in the order of the dialog's choices (R.array.gdpr_choices).
         */
        internal val KEYS = arrayOf("analytics", "crash_reports", "personalized_ads")

        // The EU members, Iceland, Liechtenstein, Norway, the United Kingdom and Switzerland.
        private val COUNTRIES = setOf(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB", "CH"
        )

        private val INSTANCE = GDPRManager()

        fun instance(): GDPRManager {
            return INSTANCE
        }

        internal fun preferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("gdpr_lib", Context.MODE_PRIVATE)
        }

        /**
         * Reports the stored answer; before there is one, every choice reads as refused.
         */
        internal fun reportStored(context: Context, listener: GDPRListener?) {
            val preferences = preferences(context)
            listener?.onConsentChange(
                preferences.getBoolean(KEYS[0], false),
                preferences.getBoolean(KEYS[1], false),
                preferences.getBoolean(KEYS[2], false)
            )
        }
    }

    /**
     * Only the default locale's country counts, and the context is not read. Locale.GERMANY gives
     * "DE", which is listed; Locale.US gives "US", which is not.
     */
    fun needGDPR(context: Context): Boolean {
        return Locale.getDefault().country in COUNTRIES
    }

    /**
     * Inside the listed countries, only a confirmed answer with the third choice checked gives
     * true. No answer yet, or a cancel, reads as non-personalised.
     */
    fun isPersonalizedAds(context: Context): Boolean {
        return !needGDPR(context) || preferences(context).getBoolean(KEYS[2], false)
    }

    /**
     * Reports consent at once where none is needed or an answer is stored; otherwise asks for it.
     */
    fun start(
        context: Context, fragmentManager: FragmentManager, analytics: Boolean,
        crashReports: Boolean, personalizedAds: Boolean, cancelable: Boolean, listener: GDPRListener
    ) {
        if (!needGDPR(context)) {
            listener.onConsentChange(true, true, true)
        } else if (preferences(context).contains(KEYS[0])) {
            reportStored(context, listener)
        } else {
            showDialog(fragmentManager, analytics, crashReports, personalizedAds, cancelable, listener)
        }
    }

    /**
     * The flags check the dialog's choices until an answer is stored.
     */
    fun showDialog(
        fragmentManager: FragmentManager, analytics: Boolean, crashReports: Boolean,
        personalizedAds: Boolean, cancelable: Boolean, listener: GDPRListener
    ) {
        val dialog = GDPRDialog()
        val arguments = Bundle()
        // The order must match KEYS, because the dialog reads these defaults by position.
        arguments.putBooleanArray(GDPRDialog.DEFAULTS, booleanArrayOf(analytics, crashReports, personalizedAds))
        dialog.arguments = arguments
        dialog.isCancelable = cancelable
        dialog.listener = listener
        // The tag lets callers find the shown dialog with findFragmentByTag.
        dialog.show(fragmentManager, DIALOG_TAG)
    }
}
