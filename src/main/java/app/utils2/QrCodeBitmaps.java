/*
 * Builds Android bitmaps of QR codes with the package's QRCodeWriter. Hints are filled from the
 * arguments, the returned BitMatrix is painted pixel by pixel into an ARGB_8888 bitmap, and that
 * bitmap is scaled to the requested size. createQrBitmapWithLogo also paints a scaled logo over
 * the centre, and cropToContent trims a matrix to its set bits. The bitmap methods return null
 * instead of throwing when encoding or drawing fails.
 */
package app.utils2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public class QrCodeBitmaps {
    /**
     * 将文本转换为指定大小的二维码Bitmap
     * @param text 要转换的文本
     * @param width 生成的二维码宽度
     * @param height 生成的二维码高度
     * @return 生成的二维码Bitmap
     */
    @Nullable
    public static Bitmap createQrBitmap(String text, int width, int height) {
        // Margin "0" gives renderQrCode a quiet zone of 0, so no border is reserved and the matrix
        // may shrink to an exact multiple of the module grid before it is rescaled.
        return createQrBitmap(text, width, height, "UTF-8", "H", "0",
                Color.BLACK, Color.WHITE);
    }

    /**
     * 将文本转换为指定配置的二维码Bitmap
     * @param text 要转换的文本
     * @param width 生成的二维码宽度
     * @param height 生成的二维码高度
     * @param characterSet 字符集编码，如：utf-8、gbk、big5等
     * @param errorCorrectionLevel 二维码容错率：L、M、Q、H
     * @param margin 二维码边界空白大小
     * @param foregroundColor 前景色
     * @param backgroundColor 背景色
     * @return 生成的二维码Bitmap
     */
    @Nullable
    public static Bitmap createQrBitmap(String text, int width, int height,
                                        @Nullable String characterSet, @Nullable String errorCorrectionLevel,
                                        @Nullable String margin, @ColorInt int foregroundColor,
                                        @ColorInt int backgroundColor) {
        // 1. 参数合法性校验
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // A width or height of 0 passes this check, but createScaledBitmap then throws, so the
        // method returns null.
        if (width < 0 || height < 0) {
            return null;
        }
        try {
            // 2. 配置生成二维码的相关参数
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            // 设置编码方式，支持中文需要设置UTF-8
            if (!TextUtils.isEmpty(characterSet)) {
                // Each hint is added only when its string is non-empty; leaving
                // errorCorrectionLevel or margin empty makes QRCodeWriter use level L and a quiet
                // zone of 4.
                hints.put(EncodeHintType.CHARACTER_SET, characterSet);
            }
            // 设置有效数据等级：L最低H最高
            if (!TextUtils.isEmpty(errorCorrectionLevel)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
            }
            // 设置二维码边界空白大小
            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin);
            }

            // 二维码的写码器
            QRCodeWriter writer = new QRCodeWriter();
            // 3. 生成二维码（返回的是BitMatrix，长*高的二维数组下标方式）
            BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height, hints);
            // The matrix can differ from width x height, because renderQrCode may shrink it or
            // raise it to the grid's minimum size.
            int bitmapWidth = bitMatrix.getWidth();
            int bitmapHeight = bitMatrix.getHeight();
            // 4. 根据BitMatrix获取二维码的像素组
            int[] pixels = new int[bitmapWidth * bitmapHeight];
            for (int y = 0; y < bitmapHeight; y++) {
                for (int x = 0; x < bitmapWidth; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * bitmapWidth + x] = foregroundColor;
                    } else {
                        pixels[y * bitmapWidth + x] = backgroundColor;
                    }
                }
            }

            // 5. 设置像素组到Bitmap中
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
            // Stretches back to the requested size with filtering; when the ratio is not a whole
            // number, module edges blend into the background.
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap createQrBitmapWithLogo(Context context, String content, int size, int resId) {
        // decodeResource returns null when the resource cannot be decoded; that null then fails
        // inside the try at logo.getWidth(), so the method returns null.
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), resId); // LOGO资源
        try {
            // 配置参数
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

            // 容错级别
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // 空白边距
            hints.put(EncodeHintType.MARGIN, 0);
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints);

            int matrixWidth = matrix.getWidth();
            int matrixHeight = matrix.getHeight();

            // logo的半宽为二维码宽度的7分之1
            int logoW = (int) (matrixWidth / 7);
            // 二维码中心的x坐标
            int halfW = matrixWidth / 2;
            // 二维码中心的y坐标
            int halfH = matrixHeight / 2;
            // 转换图片大小
            Matrix m = new Matrix();
            // Scales the logo to a square with sides of 2 * logoW. For a 300-wide matrix, logoW is
            // 42, so the logo becomes 84 x 84 and covers about 8% of the code's area.
            float sx = (2 * (float) logoW / logo.getWidth());
            float sy = (2 * (float) logoW / logo.getHeight());
            m.setScale(sx, sy);

            Bitmap bmp = Bitmap.createBitmap(logo, 0, 0, logo.getWidth(), logo.getHeight(), m, false);
            int[] pixels = new int[matrixWidth * matrixWidth];
            // 循环绘制二维码颜色
            for (int y = 0; y < matrixWidth; y++) {
                for (int x = 0; x < matrixWidth; x++) {
                    // The strict bounds keep the offset x - halfW + logoW between 1 and 2 * logoW
                    // - 1, inside the scaled logo; with halfW 150 and logoW 42, the logo covers x
                    // from 109 to 191.
                    if ((x > halfW - logoW && x < halfW + logoW)
                            && (y > halfH - logoW && y < halfH + logoW)) {
                        // Logo pixels are copied with their alpha, so transparent parts of the
                        // logo stay transparent in the result instead of showing modules.
                        pixels[y * matrixWidth + x] = bmp.getPixel(x - halfW + logoW, y - halfH + logoW);
                    } else {
                        // 设置默认的二维码颜色
                        if (matrix.get(x, y)) {
                            pixels[y * matrixWidth + x] = 0xff000000;
                        } else {
                            pixels[y * matrixWidth + x] = 0xFFFFFFFF;
                        }
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
            return Bitmap.createScaledBitmap(bitmap, size, size, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the set bits inside getEnclosingRectangle's {left, top, width, height} to a new
     * matrix at the origin, dropping all blank margin; for {4, 4, 21, 21} the result is 21 x 21.
     * The matrix needs at least one set bit, because getEnclosingRectangle returns null otherwise.
     */
    public static BitMatrix cropToContent(BitMatrix bitMatrix) {
        int[] rect = bitMatrix.getEnclosingRectangle();
        int width = rect[2];
        int height = rect[3];
        BitMatrix cropped = new BitMatrix(width, height);
        cropped.clear();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (bitMatrix.get(rect[0] + x, rect[1] + y)) {
                    cropped.set(x, y);
                }
            }
        }
        return cropped;
    }
}
