/*
 * Holds a client's subscription session data: plan, monthly price, due date, status flags,
 * remaining days, PIX payment payload, optional token and server/license timestamps.
 */
package com.draradex.mdm.dominio.modelo

import java.io.Serializable

/**
 * Implementing Serializable lets instances be written with Java serialization.
 */
data class SessaoUsuario(
    val clienteId: String,
    val nomeCliente: String,
    val planoNome: String,
    val valorMensal: Double,
    val dataVencimento: String,
    val statusAssinatura: String = "ATIVA",
    val emPeriodoTeste: Boolean = false,
    val precisaAvisoExpiracao: Boolean = false,
    val diasRestantes: Int = 0,
    
    val pixQrCode: String,
    val pixCopiaECola: String,
    val tokenAutenticacao: String? = null,
    val horarioServidorMs: Long = 0,
    val vencimentoLicencaMs: Long = 0
) : Serializable
