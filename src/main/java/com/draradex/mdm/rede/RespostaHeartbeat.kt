/*
 * Holds the server's heartbeat reply: server time, license expiry and status, blocking and
 * expiry-warning flags, days left, plan and price, plus optional nested customer, PIX and update
 * details.
 */
package com.draradex.mdm.rede

/**
 * Every field has a default, so the reply builds with no arguments, and the nested parts stay
 * null.
 */
data class RespostaHeartbeat(
    val horarioServidorMs: Long = 0L,
    val vencimentoLicencaMs: Long = 0L,
    val statusLicenca: String = "PENDENTE_AUTENTICACAO",
    val emPeriodoTeste: Boolean = false,
    val precisaBloquear: Boolean = false,
    val precisaAvisoExpiracao: Boolean = false,
    val diasRestantes: Int = 0,
    val dataVencimento: String = "",
    val planoNome: String = "TV MASTER COMPLETO",
    val valorMensal: Double = 60.0,
    val cliente: DadosClienteResposta? = null,
    val pix: DadosPixResposta? = null,
    val atualizacao: AtualizacaoOtaInfo? = null
)
