/*
 * Encodes an invitation text as a QR matrix (ZXing), one module per cell and no quiet zone; the
 * screen draws the margin itself.
 */
package org.veltetia.core

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

class QrMatrix(private val modules: BitMatrix) {
    val size: Int get() = modules.width

    fun dark(x: Int, y: Int): Boolean = modules.get(x, y)
}

object QrCode {
    fun encode(text: String): QrMatrix = QrMatrix(
        QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.CHARACTER_SET to "UTF-8"),
        ),
    )
}
