package com.draradex.mdm.utilitarios

import com.draradex.mdm.ui.DialogAtualizacaoOta

/** Fecha o diálogo de progresso. */
fun fecharDialogo7(dialog: DialogAtualizacaoOta?) {
    // Safe-call means a null dialog leaves nothing to dismiss.
    dialog?.dismiss()
}
