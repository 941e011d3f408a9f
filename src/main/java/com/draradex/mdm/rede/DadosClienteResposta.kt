/*
 * Holds a client's id, name, user and phone, with defaults for absent fields.
 */
package com.draradex.mdm.rede

data class DadosClienteResposta(
    val id: String? = null,
    val nome: String = "",
    val usuario: String = "",
    val telefone: String? = null
)
