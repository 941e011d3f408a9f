/*
 * Holds one app's distribution state: requested versus applied revision, status text, current and
 * previous package names, and a pending-cleanup flag.
 */
package com.draradex.mdm.rede

data class EstadoDistribuicaoApp(
    val revisaoSolicitada: Int = 0,
    val revisaoAplicada: Int = 0,
    val status: String = "PENDENTE",
    val packageNameAtivo: String? = null,
    val packageNameAnterior: String? = null,
    val limpezaPendente: Boolean = false
)
