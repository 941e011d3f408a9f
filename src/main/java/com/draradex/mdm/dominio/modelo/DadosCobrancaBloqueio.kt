/*
 * Immutable billing record that implements Serializable so it can go in an Intent or Bundle, with
 * motivo defaulting when omitted.
 */
package com.draradex.mdm.dominio.modelo

import java.io.Serializable

data class DadosCobrancaBloqueio(
    val qrCodePix: String,
    val copiaEColaPix: String,
    val valor: Double,
    val dataVencimento: String,
    val motivo: String = "Inadimplência de mensalidade"
) : Serializable
