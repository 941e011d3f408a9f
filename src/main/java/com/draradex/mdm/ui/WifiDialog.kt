/*
 * Shows a borderless dialog that lists nearby Wi-Fi networks as focusable rows and lets the user
 * connect to one. onCreate inflates the layout, wires the scan and close buttons and fills the
 * list at once. atualizarListaRedes rebuilds the whole list from GerenciadorWifiHelper on every
 * call, showing the current network name and a placeholder text when the scan returns nothing.
 * Tapping a row calls solicitarSenhaEConectar, which connects to open networks directly and asks
 * for a password in an AlertDialog for protected ones, then refreshes the list when the helper
 * reports success.
 */
package com.draradex.mdm.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.draradex.mdm.R
import com.draradex.mdm.dominio.modelo.RedeWifiItem
import com.draradex.mdm.utilitarios.GerenciadorWifiHelper

class WifiDialog(context: Context) : Dialog(context) {

    private var containerLista: LinearLayout? = null
    private var tvStatus: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_wifi)
        
        // Fundo transparente para o diálogo
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        containerLista = findViewById(R.id.containerListaWifi)
        tvStatus = findViewById(R.id.tvStatusWifiDialog)
        val btnEscanear = findViewById<Button>(R.id.btnEscanearWifi)
        val btnFechar = findViewById<Button>(R.id.btnFecharWifi)

        btnEscanear.setOnClickListener {
            atualizarListaRedes()
        }

        btnFechar.setOnClickListener {
            dismiss()
        }

        // The first fill happens here, so the list appears without the user pressing scan.
        atualizarListaRedes()
    }

    private fun atualizarListaRedes() {
        // Clearing first makes each call a full rebuild, so repeated scans never stack duplicate
        // rows.
        containerLista?.removeAllViews()
        val redeAtual = GerenciadorWifiHelper.obterNomeRedeAtual(context)
        tvStatus?.text = "Rede atual: $redeAtual"

        val redes = GerenciadorWifiHelper.escanearRedes(context)
        // An empty result covers both the case of no networks in range and Wi-Fi being off, which
        // is why the message names both; the early return skips inflating rows.
        if (redes.isEmpty()) {
            val tvVazio = TextView(context).apply {
                text = "Nenhuma rede Wi-Fi encontrada ou Wi-Fi desativado."
                setTextColor(ContextCompat.getColor(context, R.color.texto_mutado))
                textSize = 14f
                setPadding(16, 24, 16, 24)
            }
            containerLista?.addView(tvVazio)
            return
        }

        val inflater = LayoutInflater.from(context)
        redes.forEachIndexed { index, rede ->
            val viewItem = inflater.inflate(R.layout.item_rede_wifi, containerLista, false)
            val tvSsid = viewItem.findViewById<TextView>(R.id.tvSsidWifi)
            val tvStatusRede = viewItem.findViewById<TextView>(R.id.tvStatusWifiItem)
            val badgeConectado = viewItem.findViewById<TextView>(R.id.tvBadgeConectado)

            tvSsid.text = rede.ssid
            tvStatusRede.text = if (rede.ehProtegida) "Protegida (Senha)" else "Rede Aberta"
            // The badge appears only on rows whose item is flagged as connected.
            badgeConectado.visibility = if (rede.estaConectada) View.VISIBLE else View.GONE

            // Each row's listener captures its own rede, so the tap connects to the network on
            // that row.
            viewItem.setOnClickListener {
                solicitarSenhaEConectar(rede)
            }

            // The first row takes focus so D-pad navigation starts inside the list; because every
            // refresh rebuilds the rows, focus goes back to the first row after each scan or
            // connection.
            if (index == 0) {
                viewItem.requestFocus()
            }

            containerLista?.addView(viewItem)
        }
    }

    private fun solicitarSenhaEConectar(rede: RedeWifiItem) {
        if (!rede.ehProtegida) {
            // Open networks get an empty password and skip the prompt; if the helper returns
            // false, nothing is shown, unlike the protected path, which shows a failure toast.
            val conectou = GerenciadorWifiHelper.conectarRedeWifi(context, rede.ssid, "")
            if (conectou) {
                Toast.makeText(context, "Conectando à rede ${rede.ssid}...", Toast.LENGTH_SHORT).show()
                atualizarListaRedes()
            }
            return
        }

        // The password field is built in code and handed to the AlertDialog through setView.
        val input = EditText(context).apply {
            hint = "Digite a senha do Wi-Fi"
            setTextColor(ContextCompat.getColor(context, R.color.texto_principal))
            setBackgroundColor(ContextCompat.getColor(context, R.color.bg_cartao))
            setPadding(32, 32, 32, 32)
        }

        AlertDialog.Builder(context)
            .setTitle("Conectar a ${rede.ssid}")
            .setMessage("Informe a senha da rede sem fio:")
            .setView(input)
            .setPositiveButton("Conectar") { _, _ ->
                val senha = input.text.toString().trim()
                // The password is trimmed, and a blank entry does nothing: the prompt closes
                // without a message and without a connection attempt.
                if (senha.isNotBlank()) {
                    val sucesso = GerenciadorWifiHelper.conectarRedeWifi(context, rede.ssid, senha)
                    if (sucesso) {
                        Toast.makeText(context, "Solicitação de conexão enviada para ${rede.ssid}!", Toast.LENGTH_SHORT).show()
                        // Rebuilding after success reads the current network and connected flags
                        // again from the helper.
                        atualizarListaRedes()
                    } else {
                        Toast.makeText(context, "Falha ao solicitar conexão.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
