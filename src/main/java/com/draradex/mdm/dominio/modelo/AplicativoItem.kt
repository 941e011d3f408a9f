/*
 * Immutable value type whose generated equals and hashCode compare every field, including the
 * whole list.
 */
package com.draradex.mdm.dominio.modelo

data class AplicativoItem(
    val id: String,
    val nome: String,
    val subtitulo: String,
    val pacotesCandidatos: List<String>,
    val iconeRes: Int,
    val corFundo: Int,
    val corIcone: Int
)
