package com.draradex.mdm.utilitarios

import com.draradex.mdm.ui.DialogAtualizacaoOta

/** Fecha o diálogo de progresso. */
fun fecharDialogo5(dialog: DialogAtualizacaoOta?) {
    // Null dialogs are ignored; dismissing happens only when one exists.
    dialog?.dismiss()
}
