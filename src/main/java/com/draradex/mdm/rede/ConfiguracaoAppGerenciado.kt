/*
 * Describes one managed app: id, optional download URL and package, revision and distribution
 * state.
 */
package com.draradex.mdm.rede

data class ConfiguracaoAppGerenciado(
    val id: String = "",
    val urlDownload: String? = null,
    val packageName: String? = null,
    val revisao: Int = 0,
    val distribuicao: EstadoDistribuicaoApp? = null
)
