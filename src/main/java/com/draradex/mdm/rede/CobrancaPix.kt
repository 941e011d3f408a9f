/*
 * Holds one Pix charge: txid, status, amount, expiry text and copy-paste code.
 */
package com.draradex.mdm.rede

data class CobrancaPix(
    val txid: String,
    val status: String,
    val valor: Double,
    val expiraEm: String,
    val copiaECola: String
)
