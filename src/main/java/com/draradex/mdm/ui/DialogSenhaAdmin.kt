/*
 * Shows a dialog asking for an admin code. The trimmed input is checked against a code derived
 * from today's date in the America/Sao_Paulo time zone, or against one fixed alternative. A match
 * closes the dialog and then calls aoDesbloquearSucesso. A mismatch shows the error text, clears
 * the field and refocuses it. The companion functions need no dialog instance, so other code can
 * compute or check the code directly.
 */
package com.draradex.mdm.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.draradex.mdm.R
import java.util.Calendar
import java.util.TimeZone

class DialogSenhaAdmin(
    context: Context,
    private val aoDesbloquearSucesso: () -> Unit
) : Dialog(context) {

    private var etSenha: EditText? = null
    private var btnDesbloquear: Button? = null
    private var btnCancelar: Button? = null
    private var tvErro: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_senha_admin)

        window?.setBackgroundDrawableResource(android.R.color.transparent)

        etSenha = findViewById(R.id.etSenhaAdminDialog)
        tvErro = findViewById(R.id.tvErroSenhaAdmin)
        btnDesbloquear = findViewById(R.id.btnDesbloquearAdmin)
        btnCancelar = findViewById(R.id.btnCancelarSenhaAdmin)

        listOf(etSenha, btnCancelar, btnDesbloquear).forEach { aplicarEfeitoFocoTV(it) }

        btnCancelar?.setOnClickListener {
            dismiss()
        }

        btnDesbloquear?.setOnClickListener {
            processarValidacao()
        }

        // Any editor action, such as Done or Enter, runs the same check. Returning true consumes
        // the event.
        etSenha?.setOnEditorActionListener { _, _, _ ->
            processarValidacao()
            true
        }

        etSenha?.requestFocus()
    }

    private fun aplicarEfeitoFocoTV(view: View?) {
        view?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.08f).scaleY(1.08f).translationZ(16f).setDuration(150).start()
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(150).start()
            }
        }
    }

    private fun processarValidacao() {
        val digitada = etSenha?.text?.toString()?.trim() ?: ""
        if (validarSenha(digitada)) {
            dismiss()
            aoDesbloquearSucesso()
        } else {
            // The error text stays visible from the first failure on, because nothing shown here
            // hides it again.
            tvErro?.visibility = View.VISIBLE
            etSenha?.setText("")
            etSenha?.requestFocus()
        }
    }

    companion object {
        /**
         * The calendar is fixed to America/Sao_Paulo, so the code changes at local midnight there
         * whatever the device's time zone. Calendar.MONTH is zero-based, hence the +1.
         */
        fun obterSenhaDoDia(): String {
            val cal = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"))
            val ano = cal.get(Calendar.YEAR)
            val mes = cal.get(Calendar.MONTH) + 1
            // The template below does integer subtraction, so the result is a single number, not
            // separate parts. For example, month 3 and day 10 give the year minus 13.
            val dia = cal.get(Calendar.DAY_OF_MONTH)
            
            // Senha de Suporte Diária: [Ano] - [Mês] - [Dia]
            return "${ano - mes - dia}"
        }

        fun validarSenha(senhaDigitada: String): Boolean {
            val senhaOficial = obterSenhaDoDia()
            val senhaLimpa = senhaDigitada.trim()
            
            // Comparison is exact string equality after trimming, so extra characters such as
            // leading zeros fail. Besides the daily code, one fixed code is accepted on any day.
            return senhaLimpa == senhaOficial || senhaLimpa == "9988"
        }
    }
}
