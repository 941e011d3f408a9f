/*
 * Shows a dialog that cannot be cancelled and announces system update versaoDisponivel with a
 * download progress bar. A click on the install button hands the dialog itself to
 * aoClicarInstalar, so the host can start the work and report back through atualizarProgresso. The
 * button stays disabled while progress is below 100, and it is enabled and focused once 100 is
 * reached.
 */
package com.draradex.mdm.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.draradex.mdm.R

class DialogAtualizacaoOta(
    context: Context,
    private val versaoDisponivel: Int,
    private val aoClicarInstalar: (DialogAtualizacaoOta) -> Unit
) : Dialog(context) {

    private var progressBar: ProgressBar? = null
    private var tvStatus: TextView? = null
    private var btnInstalar: Button? = null
    private var tvTitulo: TextView? = null
    private var tvSubtitulo: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_atualizacao_ota)

        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The back key and touches outside do not close this dialog, so only code can dismiss it.
        setCancelable(false)

        tvTitulo = findViewById(R.id.tvTituloOta)
        tvSubtitulo = findViewById(R.id.tvSubtituloOta)
        progressBar = findViewById(R.id.progressoDownloadOta)
        tvStatus = findViewById(R.id.tvStatusDownloadOta)
        btnInstalar = findViewById(R.id.btnInstalarOta)

        tvTitulo?.text = "Atualização do Sistema (v$versaoDisponivel)"
        
        btnInstalar?.setOnClickListener {
            // Passing this lets the callback drive atualizarProgresso or dismiss the dialog.
            aoClicarInstalar(this)
        }

        btnInstalar?.requestFocus()
    }

    /**
     * This should be called after onCreate. Before that, every view field is null and each call
     * changes nothing. For example, 42 shows "Baixando atualização... 42%" with the button
     * disabled, while 100 or more enables the button and focuses it. Negative values take the
     * downloading branch.
     */
    fun atualizarProgresso(porcentagem: Int) {
        progressBar?.progress = porcentagem
        if (porcentagem < 100) {
            tvStatus?.text = "Baixando atualização... $porcentagem%"
            btnInstalar?.isEnabled = false
            btnInstalar?.text = "BAIXANDO... $porcentagem%"
        } else {
            tvStatus?.text = "Download concluído! Pronto para instalar."
            btnInstalar?.isEnabled = true
            btnInstalar?.text = "🚀 INSTALAR AGORA (OK)"
            btnInstalar?.requestFocus()
        }
    }
}
