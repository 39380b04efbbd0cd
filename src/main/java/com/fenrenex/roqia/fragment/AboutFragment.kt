/*
 * Shows the about text in a dialog titled with the app name; its OK button has a null listener, so
 * it only dismisses the dialog.
 */
package com.fenrenex.roqia.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.fenrenex.roqia.R

class AboutFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.app_name)
            .setMessage(R.string.about_text)
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
