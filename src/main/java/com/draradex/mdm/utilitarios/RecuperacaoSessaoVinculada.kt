/*
 * Builds a SessaoUsuario from a heartbeat response only when all checks pass: it names a client
 * with a non-blank id, carries one of three accepted license statuses, and has positive
 * server-time and expiry values. Otherwise it returns null.
 */
package com.draradex.mdm.utilitarios

import com.draradex.mdm.dominio.modelo.SessaoUsuario
import com.draradex.mdm.rede.RespostaHeartbeat

object RecuperacaoSessaoVinculada {
    fun recuperar(resposta: RespostaHeartbeat): SessaoUsuario? {
        val cliente = resposta.cliente ?: return null
        val id = cliente.id?.takeIf { it.isNotBlank() } ?: return null
        val statusesConfiaveis = setOf("ATIVA", "AVISO_EXPIRACAO", "EXPIRADA_BLOQUEADA")
        // Any other status, including null, rejects the response; for example "ATIVA" passes and
        // "PENDENTE" returns null.
        if (resposta.statusLicenca !in statusesConfiaveis) return null
        // Matches RelogioLicencaConfiavel.permiteAcesso, which also rejects zero or negative
        // times.
        if (resposta.horarioServidorMs <= 0L || resposta.vencimentoLicencaMs <= 0L) return null

        return SessaoUsuario(
            clienteId = id,
            nomeCliente = cliente.nome,
            planoNome = resposta.planoNome,
            valorMensal = resposta.valorMensal,
            dataVencimento = resposta.dataVencimento,
            statusAssinatura = if (resposta.precisaBloquear) "EXPIRADA_BLOQUEADA" else resposta.statusLicenca,
            emPeriodoTeste = resposta.emPeriodoTeste,
            precisaAvisoExpiracao = resposta.precisaAvisoExpiracao,
            diasRestantes = resposta.diasRestantes,
            pixQrCode = resposta.pix?.qrCode.orEmpty(),
            pixCopiaECola = resposta.pix?.copiaECola.orEmpty(),
            horarioServidorMs = resposta.horarioServidorMs,
            vencimentoLicencaMs = resposta.vencimentoLicencaMs
        )
    }
}
