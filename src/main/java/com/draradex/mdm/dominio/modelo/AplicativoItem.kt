package com.draradex.mdm.dominio.modelo

/**
 * Data class, so equality compares every field, including the whole pacotesCandidatos list in
 * order.
 */
data class AplicativoItem(
    val id: String,
    val nome: String,
    val descricao: String,
    val pacotesCandidatos: List<String>,
    val iconeRes: Int,
    val corGradienteInicio: Int,
    val corGradienteFim: Int
)
