/*
 * Holds the server's version reply, with every field defaulting to zero, empty or false.
 */
package com.draradex.mdm.rede

data class RespostaVersaoServidor(
    val versaoMaisRecente: Int = 0,
    val versaoMinimaObrigatoria: Int = 0,
    val urlDownloadApk: String = "",
    val forcarAtualizacaoImediata: Boolean = false
)
