/*
 * Drives the PIX payment section of a screen through views passed in by the caller, all updated
 * from coroutines in the given scope. iniciar asks ClientePix whether automatic payment applies.
 * If not, it shows the fixed manual code and hides the generate button; if so, the button calls
 * criar. criar requests a new charge and polls it every five seconds, redrawing through mostrar
 * until it is no longer pending, expires or is cancelled; mostrar calls aoPagar on PAGO. criar
 * cancels the previous job first, so only one polling loop runs at a time.
 */
package com.draradex.mdm.ui

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.draradex.mdm.rede.ClientePix
import com.draradex.mdm.rede.CobrancaPix
import com.draradex.mdm.utilitarios.GeradorQrCodePixHelper

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PagamentoPixTela(
    private val context: Context,
    private val scope: CoroutineScope,
    private val imagem: ImageView,
    private val codigo: TextView,
    private val situacao: TextView,
    private val gerar: Button,
    private val valor: TextView,
    private val manual: String,
    private val aoPagar: () -> Unit
) {
    /**
     * Holds the latest launched job so that criar and fechar can cancel it.
     */
    private var trabalho: Job? = null
    fun fechar() { trabalho?.cancel() }
    /**
     * Clears the QR image and code text so a stale code never stays visible while the next state
     * loads.
     */
    private fun limpar() { imagem.setImageDrawable(null); codigo.text = "" }

    fun iniciar() {
        limpar()
        // Disabled during the lookup; the automatic branch re-enables it and the manual branch
        // hides it.
        gerar.isEnabled = false
        situacao.text = "Consultando pagamento..."
        trabalho = scope.launch {
            try {
                val automatico = ClientePix.automatico(context)
                if (!automatico) {
                    codigo.text = manual
                    imagem.setImageBitmap(GeradorQrCodePixHelper.gerarBitmap(manual, 512, 512))
                    situacao.text = "PIX manual: envie o comprovante ao atendimento para confirmação."
                    gerar.visibility = View.GONE
                } else {
                    gerar.isEnabled = true
                    situacao.text = "Gere seu PIX para renovação automática após aprovação."
                    gerar.setOnClickListener { criar() }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops instead of showing a message.
                if (e is CancellationException) throw e
                situacao.text = e.message ?: "PIX indisponível. Reabra a tela para tentar novamente."
            }
        }
    }

    private fun criar() {
        // Stops any earlier lookup or polling loop before a new charge is requested.
        trabalho?.cancel()
        limpar()
        gerar.isEnabled = false
        situacao.text = "Gerando PIX..."
        trabalho = scope.launch {
            try {
                var cobranca = ClientePix.gerar(context)
                // Consulta a cobrança a cada 5 s enquanto estiver pendente e dentro da validade
                while (isActive) {
                    // Parses expiraEm as UTC with a literal Z suffix. A parse failure throws into
                    // the catch, and a null result becomes 0, which counts as already expired.
                    val formato = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    formato.timeZone = TimeZone.getTimeZone("UTC")
                    val expiraMs = formato.parse(cobranca.expiraEm)?.time ?: 0L
                    // A pending charge already past its expiry is cleared instead of being shown.
                    if (cobranca.status == "PENDENTE" && expiraMs <= System.currentTimeMillis()) { limpar(); situacao.text = "PIX expirado. Gere uma nova cobrança."; break }
                    mostrar(cobranca)
                    // Any status other than PENDENTE ends the loop after mostrar has shown it
                    // once.
                    if (cobranca.status != "PENDENTE") break
                    delay(5_000)
                    // Rechecked after the wait so an expired charge is not queried again. For
                    // example, with expiry 12 s away the charge is shown at about 0, 5 and 10 s,
                    // and the loop ends at about 15 s.
                    if (expiraMs <= System.currentTimeMillis()) {
                        limpar()
                        situacao.text = "PIX expirado. Gere uma nova cobrança."
                        break
                    }
                    // The consulted charge replaces cobranca, so its status and expiry drive the
                    // next pass.
                    cobranca = ClientePix.consultar(context, cobranca.txid)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                limpar()
                situacao.text = e.message ?: "PIX indisponível. Tente novamente."
            } finally { gerar.isEnabled = true }
        }
    }

    private fun mostrar(c: CobrancaPix) {
        // Shows the charge's own value, which replaces the session value the dialog set earlier.
        valor.text = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(c.valor)
        limpar()
        // PENDENTE shows the code and a 512 px QR. PAGO sets the approved text and calls aoPagar,
        // only once, because criar stops on any non-pending status. Any other status is lowercased
        // into a retry message, so CANCELADO becomes "PIX cancelado".
        if (c.status == "PENDENTE") {
            codigo.text = c.copiaECola
            // Selectable text lets the user copy the copy-and-paste code.
            codigo.setTextIsSelectable(true)
            imagem.setImageBitmap(GeradorQrCodePixHelper.gerarBitmap(c.copiaECola, 512, 512))
            situacao.text = "Aguardando pagamento. Validade: ${c.expiraEm}"
        }
        else if (c.status == "PAGO") { situacao.text = "Pagamento aprovado. Atualizando licença..."; aoPagar() }
        else situacao.text = "PIX ${c.status.lowercase(Locale.ROOT)}. Gere uma nova cobrança."
    }
}
