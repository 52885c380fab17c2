/*
 * Builds the consent dialog that GDPRManager.showDialog opens, and stays in step with
 * GDPRManager's preferences and KEYS order. Confirming writes all three keys before the listener
 * is called.
 */
package com.tortavio.gdpr_lib

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Lists the three choices as check boxes; OK stores and reports them, cancelling reports the
 * stored answer.
 */
class GDPRDialog : DialogFragment() {

    var listener: GDPRManager.GDPRListener? = null

    companion object {
        const val DEFAULTS = "defaults"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val preferences = GDPRManager.preferences(requireContext())
        // Throws if the fragment was built without the DEFAULTS array that showDialog supplies.
        val defaults = requireArguments().getBooleanArray(DEFAULTS)!!
        // Stored values win over defaults. With nothing stored and defaults {true, false, false},
        // only the first choice starts checked.
        val checked = BooleanArray(GDPRManager.KEYS.size) { preferences.getBoolean(GDPRManager.KEYS[it], defaults[it]) }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.gdpr_title)
            .setMultiChoiceItems(R.array.gdpr_choices, checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton(R.string.gdpr_ok) { _, _ ->
                val editor = preferences.edit()
                GDPRManager.KEYS.forEachIndexed { i, key -> editor.putBoolean(key, checked[i]) }
                editor.apply()
                listener?.onConsentChange(checked[0], checked[1], checked[2])
            }
            .create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Cancelling writes nothing, so the next start shows the dialog again.
        GDPRManager.reportStored(requireContext(), listener)
    }
}
