/*
 * Callback contract for device events: connecting and disconnecting, lock and unlock orders,
 * update and app-install orders, and session revocation.
 */
package com.draradex.mdm.rede

import com.draradex.mdm.dominio.modelo.DadosCobrancaBloqueio

interface OuvinteEventosDispositivo {
    fun aoConectar()
    fun aoDesconectar()
    fun aoReceberOrdemBloqueio(cobranca: DadosCobrancaBloqueio)
    fun aoReceberOrdemDesbloqueio()
    fun aoReceberOrdemAtualizacao(urlDownload: String, versao: Int)
    fun aoReceberOrdemInstalacaoApp(appId: String, revisao: Int)
    fun aoReceberSessaoRevogada()
}
