/*
 * Shows a settings dialog for the device: it edits the server address kept by
 * ConfiguracaoServidorHelper, shows the hardware serial and local IP, opens the Android system
 * settings, and offers switching user and app provisioning. onCreate inflates the layout, binds
 * the views into nullable fields, fills them and wires every click. The host's callbacks run only
 * after the matching action: aoSalvarUrl after the address is saved, aoTrocarUsuario after the
 * dialog closes. The provisioning button is hidden when permitirProvisionamento is false, which is
 * the default when the dialog is built from a LoginActivity.
 */
package com.draradex.mdm.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.draradex.mdm.R
import com.draradex.mdm.utilitarios.ConfiguracaoServidorHelper
import com.draradex.mdm.utilitarios.IdentificadorHardwareHelper
import com.draradex.mdm.utilitarios.ProvisionamentoAppHelper

/**
 * The default for permitirProvisionamento is worked out once, from the context given at
 * construction: true for any context that is not a LoginActivity.
 */
class DialogAjustesSistema(
    context: Context,
    private val aoSalvarUrl: (String) -> Unit,
    private val aoTrocarUsuario: () -> Unit,
    private val permitirProvisionamento: Boolean = context !is LoginActivity
) : Dialog(context) {

    private var etUrl: EditText? = null
    private var tvInfo: TextView? = null
    private var btnSalvar: Button? = null
    private var btnConfigAndroid: Button? = null
    private var btnTrocarUsuario: Button? = null
    private var btnFechar: Button? = null
    // O Dialog guarda o contexto dentro de um ContextThemeWrapper; esta é a Activity que o abriu.
    private val activityOrigem = context as? Activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, because Android throws if window
        // features are requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_ajustes_sistema)

        window?.setBackgroundDrawableResource(android.R.color.transparent)

        etUrl = findViewById(R.id.etUrlServidorAjustes)
        tvInfo = findViewById(R.id.tvInfoDispositivoAjustes)
        btnSalvar = findViewById(R.id.btnSalvarUrlServidor)
        btnConfigAndroid = findViewById(R.id.btnAbrirConfigAndroid)
        btnTrocarUsuario = findViewById(R.id.btnTrocarUsuarioAjustes)
        btnFechar = findViewById(R.id.btnFecharAjustesModal)
        val btnProvisionar = findViewById<Button>(R.id.btnProvisionarAppsAjustes)

        if (!permitirProvisionamento) {
            btnProvisionar?.visibility = View.GONE
        }

        // The dialog closes before provisioning starts. If the originating context is not an
        // Activity, the click only closes the dialog.
        btnProvisionar?.setOnClickListener {
            dismiss()
            if (activityOrigem != null) {
                ProvisionamentoAppHelper.solicitarCodigo(activityOrigem)
            }
        }

        val urlAtual = ConfiguracaoServidorHelper.obterUrlServidor(context)
        etUrl?.setText(urlAtual)
        // Places the cursor after the prefilled address, so typing continues at its end.
        etUrl?.setSelection(urlAtual.length)

        val serial = IdentificadorHardwareHelper.obterNumeroSerial(context)
        val ip = IdentificadorHardwareHelper.obterEnderecoIpLocal()
        tvInfo?.text = "Serial: $serial • IP: $ip"

        // Focus TV effects
        listOf(etUrl, btnSalvar, btnConfigAndroid, btnTrocarUsuario, btnFechar, btnProvisionar).forEach { aplicarEfeitoFocoTV(it) }

        btnSalvar?.setOnClickListener {
            // The input is trimmed first. Blank input is ignored without feedback: nothing is
            // saved and the dialog stays open.
            val novaUrl = etUrl?.text?.toString()?.trim() ?: ""
            if (novaUrl.isNotBlank()) {
                // The address is persisted before aoSalvarUrl runs, and the callback receives the
                // same trimmed string.
                ConfiguracaoServidorHelper.salvarUrlServidor(context, novaUrl)
                aoSalvarUrl(novaUrl)
                Toast.makeText(context, "URL salva com sucesso!", Toast.LENGTH_SHORT).show()
                dismiss()
            }
        }

        btnConfigAndroid?.setOnClickListener {
            try {
                // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an
                // Activity. Any exception, such as no activity handling ACTION_SETTINGS, becomes a
                // toast instead of a crash.
                val intent = Intent(Settings.ACTION_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(context, "Não foi possível abrir as configurações do Android.", Toast.LENGTH_SHORT).show()
            }
        }

        btnTrocarUsuario?.setOnClickListener {
            // Dismissing first means aoTrocarUsuario runs with this dialog already closed.
            dismiss()
            aoTrocarUsuario()
        }

        btnFechar?.setOnClickListener {
            dismiss()
        }

        // Give initial focus to the save button
        btnSalvar?.requestFocus()
    }

    /**
     * On focus gain the view grows to 108% and rises 16 in translationZ over 150 ms, and it
     * animates back to normal on focus loss. A null view is skipped. Any focus listener the view
     * had before is replaced.
     */
    private fun aplicarEfeitoFocoTV(view: View?) {
        view?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.08f).scaleY(1.08f).translationZ(16f).setDuration(150).start()
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(150).start()
            }
        }
    }
}
