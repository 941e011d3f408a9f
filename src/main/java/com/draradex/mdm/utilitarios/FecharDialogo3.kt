package com.draradex.mdm.utilitarios

import com.draradex.mdm.ui.DialogAtualizacaoOta

/** Fecha o diálogo de progresso. */
fun fecharDialogo3(dialog: DialogAtualizacaoOta?) {
    // A null dialog is skipped, so callers need no check.
    dialog?.dismiss()
}
