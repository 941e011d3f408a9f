/*
 * Shows a dialog with the customer's account: name, plan or free-license status, due date, monthly
 * value in Brazilian reais, app version and a PIX QR code built from the session. onCreate fills
 * the views once from the SessaoUsuario. It then hands the same QR image, code text, value and
 * due-date views to PagamentoPixTela, which may overwrite them as a payment proceeds. The dialog
 * owns a main-thread coroutine scope that it passes to that screen and cancels in dismiss, so any
 * lookup or polling still running stops when the dialog closes.
 */
package com.draradex.mdm.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.draradex.mdm.R
import com.draradex.mdm.dominio.modelo.SessaoUsuario
import com.draradex.mdm.utilitarios.GeradorQrCodePixHelper
import com.draradex.mdm.utilitarios.IdentificadorHardwareHelper

import java.text.NumberFormat
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class MinhaContaDialog(context: Context, private val sessao: SessaoUsuario) : Dialog(context) {
    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope, and Dispatchers.Main
     * lets launched work update views directly.
     */
    private val pagamentoScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun dismiss() {
        // Cancelling here, before the window goes away, stops PagamentoPixTela's loop so it no
        // longer writes to the dialog's views.
        pagamentoScope.cancel()
        super.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_minha_conta)

        // A transparent window background lets only the layout's own background show.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val imgQrCode = findViewById<ImageView>(R.id.imgQrCodeMinhaConta)
        val tvNome = findViewById<TextView>(R.id.tvNomeClienteDialog)
        val tvPlano = findViewById<TextView>(R.id.tvPlanoDialog)
        val tvValor = findViewById<TextView>(R.id.tvValorDialog)
        val tvVencimento = findViewById<TextView>(R.id.tvVencimentoDialog)
        val tvPixCopiaCola = findViewById<TextView>(R.id.tvPixCopiaColaDialog)
        val btnFechar = findViewById<Button>(R.id.btnFecharMinhaConta)

        // Preenche os dados dinamicamente
        tvNome.text = "Cliente: ${sessao.nomeCliente}"
        
        // In the trial branch the plan line shows the days left and the date line is labelled as
        // the end of the free license.
        if (sessao.emPeriodoTeste) {
            tvPlano.text = "Plano: 🎁 Licença Grátis (${sessao.diasRestantes} dias restantes)"
            tvVencimento.text = "Término da Licença Grátis: ${sessao.dataVencimento}"
        } else {
            tvPlano.text = "Plano: ${sessao.planoNome}"
            tvVencimento.text = "Vencimento: ${sessao.dataVencimento}"
        }

        // For example, a valorMensal of 49.9 is shown as R$ 49,90.
        val formatoMoeda = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
        tvValor.text = formatoMoeda.format(sessao.valorMensal)

        // Gera o QR Code do PIX (360x360 px), preferindo o conteúdo de QR Code ao copia e cola
        val pixConteudo = if (sessao.pixQrCode.isNotBlank()) sessao.pixQrCode else sessao.pixCopiaECola
        val bitmap = GeradorQrCodePixHelper.gerarBitmap(pixConteudo, 360, 360)
        // If gerarBitmap returns null the image is simply left empty.
        bitmap?.let { imgQrCode.setImageBitmap(it) }

        // Exibe a versão atual do aplicativo dinamicamente
        val tvVersaoApp = findViewById<TextView>(R.id.tvVersaoAppDialog)
        val versao = IdentificadorHardwareHelper.obterVersaoApp(context)
        // tvVersaoApp can be null if the layout lacks that id, and then the version text is
        // skipped.
        tvVersaoApp?.text = "Versão do App: $versao"

        tvPixCopiaCola.text = sessao.pixCopiaECola
        // PagamentoPixTela first clears the QR image and code just filled above, then refills them
        // with the manual code or a generated charge. Its callback only rewrites the due-date text
        // and leaves the session unchanged.
        PagamentoPixTela(context, pagamentoScope, imgQrCode, tvPixCopiaCola,
            findViewById(R.id.tvSituacaoPix), findViewById(R.id.btnGerarPix),
            tvValor, sessao.pixCopiaECola) {
            tvVencimento.text = "Pagamento aprovado. Feche para atualizar o vencimento."
        }.iniciar()

        btnFechar.setOnClickListener {
            dismiss()
        }

        btnFechar.requestFocus()
    }
}
