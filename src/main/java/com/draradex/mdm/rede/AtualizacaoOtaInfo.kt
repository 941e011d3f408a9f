package com.draradex.mdm.rede

/**
 * Informações sobre uma atualização OTA.
 *
 * - [precisaAtualizar]: true se há uma atualização a instalar.
 * - [versaoDisponivel]: versão disponível.
 * - [urlDownload]: URL de download da atualização.
 * - [obrigatoria]: se a atualização é obrigatória.
 */
data class AtualizacaoOtaInfo(
    val precisaAtualizar: Boolean = false,
    val versaoDisponivel: Int     = 0,
    val urlDownload: String       = "",
    val obrigatoria: Boolean      = false
)
