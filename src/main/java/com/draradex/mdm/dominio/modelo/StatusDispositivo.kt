/*
 * Lists the six states a device's status can take.
 */
package com.draradex.mdm.dominio.modelo

enum class StatusDispositivo {
    ATIVA,
    AVISO_EXPIRACAO,
    EXPIRADA_BLOQUEADA,
    PENDENTE_AUTENTICACAO,
    MANUTENCAO,
    INATIVA
}
