/*
 * Turns a text payload into a black-and-white QR bitmap of the requested size, returning null for
 * blank input or any encoding failure instead of throwing.
 */
package com.draradex.mdm.utilitarios

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.EnumMap

/** Gera QR Codes (ZXing) como Bitmap em preto e branco. */
object GeradorQrCodePixHelper {

    fun gerarBitmap(conteudo: String, largura: Int = 512, altura: Int = 512): Bitmap? {
        if (conteudo.isBlank()) return null
        return try {
            val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
                put(EncodeHintType.CHARACTER_SET, "UTF-8")
                put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M)
                put(EncodeHintType.MARGIN, 1)
            }

            val matrizBits = QRCodeWriter().encode(
                conteudo,
                BarcodeFormat.QR_CODE,
                largura,
                altura,
                hints
            )

            // The matrix is read one bit per pixel in row-major order, so pixel (x, y) lands at y
            // * largura + x; at 512×512, (3, 2) is index 1027.
            val pixels = IntArray(largura * altura)
            for (y in 0 until altura) {
                val offset = y * largura
                for (x in 0 until largura) {
                    pixels[offset + x] =
                        if (matrizBits[x, y]) Color.BLACK else Color.WHITE
                }
            }

            Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, largura, 0, 0, largura, altura)
            }
        } catch (e: Exception) {
            // Any Exception from the encoder or bitmap creation ends here; a zero width, for
            // instance, makes createBitmap throw, so callers must handle null even for non-blank
            // content.
            null
        }
    }
}
