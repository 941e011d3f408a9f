/*
 * Carries an authentication reply: success flag, server time and license expiry in milliseconds,
 * client and plan details, a lock flag, PIX payment codes and the auth token.
 */
package com.draradex.mdm.rede

/**
 * Every property has a default, so an instance can be built with no arguments.
 */
data class RespostaAutenticacaoApi(
    val horarioServidorMs: Long = 0L,
    val vencimentoLicencaMs: Long = 0L,
    val sucesso: Boolean = false,
    val clienteId: String = "",
    val nomeCliente: String = "",
    val usuario: String = "",
    val planoNome: String = "TV MASTER COMPLETO",
    val valorMensal: Double = 60.00,
    val dataVencimento: String = "",
    val statusLicenca: String = "ATIVA",
    val precisaBloquear: Boolean = false,
    val pixQrCode: String = "",
    val pixCopiaECola: String = "",
    val tokenAutenticacao: String = ""
)
