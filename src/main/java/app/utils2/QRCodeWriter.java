/*
 * Turns text into a QR code BitMatrix through ZXing's Encoder: encode() checks the arguments and
 * reads the hints, and renderQrCode() scales the module grid by a whole-number factor and centres
 * it. Before scaling, calculateScale may shrink the requested size toward an exact multiple of the
 * grid plus quiet zone, so less spare border is left.
 */
package app.utils2;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

public final class QRCodeWriter implements Writer {

    public static final int QUIET_ZONE = 4;

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints)
            throws WriterException {
        // contents must be non-null and non-empty. A width or height of 0 is accepted and ends up
        // at the grid's minimum size.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
        }

        ErrorCorrectionLevel ecLevel = ErrorCorrectionLevel.L;
        int quietZone = QUIET_ZONE;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                // The hint is read through toString(), so both an ErrorCorrectionLevel value and a
                // string such as "H" work; any other text makes valueOf throw
                // IllegalArgumentException.
                ecLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                // Parsed from toString(), so both Integer 0 and "0" work; non-numeric text throws
                // NumberFormatException.
                quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
        }

        QRCode code = Encoder.encode(contents, ecLevel, hints);
        return renderQrCode(code, width, height, quietZone);
    }

    public static BitMatrix renderQrCode(QRCode code, int codeWidth, int codeHeight, int quietZone) {
        ByteMatrix input = code.getMatrix();
        if (input == null) {
            throw new IllegalStateException();
        }
        int inputWidth = input.getWidth();
        int inputHeight = input.getHeight();
        int quietZoneSize = quietZone * 2;
        int qrWidth = inputWidth + quietZoneSize;
        int qrHeight = quietZoneSize + inputHeight;
        // 较短边能按整数倍放大时，收缩输出尺寸以减少多余留白
        int minSize = Math.min(codeWidth, codeHeight);
        int scaleFactor = calculateScale(qrWidth, minSize);
        if (scaleFactor > 0) {
            int scaledSize = scaleFactor * qrWidth;
            // Example: a 21-module grid with quietZone 4 gives qrWidth 29. For 400 x 400,
            // calculateScale returns 13, scaledSize is 377, and newSize = 377 + (23 / 4) * 4 =
            // 397. With quietZone 0, newSize is exactly scaledSize.
            int newSize = scaledSize + (minSize - scaledSize) / 4 * quietZone;
            if (codeWidth == codeHeight) {
                codeWidth = newSize;
                codeHeight = codeWidth;
            } else if (codeWidth > codeHeight) {
                // Keeps the aspect ratio while the shorter side becomes newSize: 600 x 400
                // shrinking to 397 gives 600 * 397 / 400 = 595, so the result is 595 x 397.
                codeWidth = codeWidth * newSize / codeHeight;
                codeHeight = newSize;
            } else {
                codeHeight = codeHeight * newSize / codeWidth;
                codeWidth = newSize;
            }
        }
        int outputWidth = Math.max(codeWidth, qrWidth);
        int outputHeight = Math.max(codeHeight, qrHeight);
        int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
        // The quiet zone is not drawn: the modules are centred and everything around them stays
        // unset. Continuing the example, multiple is 397 / 29 = 13 and leftPadding is (397 - 21 *
        // 13) / 2 = 62.
        int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
        int topPadding = (outputHeight - (inputHeight * multiple)) / 2;
        BitMatrix output = new BitMatrix(outputWidth, outputHeight);
        for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
            for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
                if (input.get(inputX, inputY) == 1) {
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
            }
        }
        return output;
    }

    /**
     * Returns how many whole times the first argument fits into the second. It returns 0 when the
     * first does not fit, or when the leftover is under 5% of the second: 29 into 300 leaves 10,
     * which is under 15, so the result is 0.
     */
    public static int calculateScale(int codeHeight, int codeWidth) {
        if (codeHeight >= codeWidth) {
            return 0;
        }
        int scaleFactor = codeWidth / codeHeight; // 计算缩放比例
        // 剩余空间不足5%时不调整
        if (codeWidth - (codeHeight * scaleFactor) < codeWidth * 0.05) {
            return 0;
        }
        return scaleFactor;
    }
}
