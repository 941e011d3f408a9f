package com.draradex.mdm.utilitarios

import android.os.Handler
import android.os.Looper

import com.draradex.mdm.ui.DialogAtualizacaoOta

// Repassa o progresso ao diálogo na thread principal
fun progressoApkBaixado(dialog: DialogAtualizacaoOta?, porcentagem: Int) {
    if (dialog != null) {
        // Update runs later on the main thread, not before returning.
        Handler(Looper.getMainLooper()).post {
            dialog.atualizarProgresso(porcentagem)
        }
    }
}
