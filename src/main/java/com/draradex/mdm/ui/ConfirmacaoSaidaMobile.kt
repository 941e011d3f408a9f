/*
 * Asks before closing every activity in the app's task affinity. Focus starts on Cancel, and
 * outside touches do not dismiss the dialog.
 */
package com.draradex.mdm.ui

import android.app.Activity
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

object ConfirmacaoSaidaMobile {

    fun mostrar(activity: Activity) {
        // No dialog is built for an activity that is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return

        val dialogo = AlertDialog.Builder(activity)
            .setTitle("Sair do aplicativo?")
            .setMessage("Deseja fechar o TV Master Mobile?")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Sair") { _, _ ->
                activity.finishAffinity()
            }
            .create()

        dialogo.setCanceledOnTouchOutside(false)
        dialogo.setOnShowListener {
            dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus()
        }
        dialogo.show()
    }
}
