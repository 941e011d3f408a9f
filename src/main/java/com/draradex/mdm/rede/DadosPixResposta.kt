/*
 * Holds a Pix key, copy-paste code, QR code and amount, defaulting to empty or zero.
 */
package com.draradex.mdm.rede

data class DadosPixResposta(
    val chavePix: String = "",
    val copiaECola: String = "",
    val qrCode: String = "",
    val valor: Double = 0.0
)
