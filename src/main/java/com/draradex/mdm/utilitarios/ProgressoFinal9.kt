package com.draradex.mdm.utilitarios

import com.draradex.mdm.ui.DialogAtualizacaoOta

fun progressoFinal9(dialog: DialogAtualizacaoOta?) {
    // Sets progress to 100 percent directly; null dialogs are skipped.
    dialog?.atualizarProgresso(100)
}
