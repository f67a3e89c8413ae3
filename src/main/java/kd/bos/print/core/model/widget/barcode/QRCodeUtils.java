package kd.bos.print.core.model.widget.barcode;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * Draws QR codes and barcodes as images.
 */
public final class QRCodeUtils {

    private static final int DEFAULT_SIZE = 200;
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    private QRCodeUtils() {
    }

    /**
     * Writes the code image to the stream.
     *
     * @param os     receives the image
     * @param format the code format
     * @param config "barcode": the text to encode (required); "width", "height": image size in
     *               pixels (default 200); "suffix": image format (default "png"); "margin": quiet
     *               zone (default 1); "errorCorrection": QR level L, M, Q or H (default M);
     *               "charset" (default UTF-8)
     * @throws WriterException when the text cannot be encoded in the format
     * @throws IOException     when the image cannot be written
     */
    @SuppressWarnings("rawtypes")
    public static void generateBarcodePicture(OutputStream os, BarcodeFormat format, Map config)
            throws WriterException, IOException {
        Object text = config.get("barcode");
        if (text == null || text.toString().isEmpty()) {
            throw new WriterException("no barcode text");
        }
        int width = toInt(config.get("width"), DEFAULT_SIZE, 1);
        int height = toInt(config.get("height"), DEFAULT_SIZE, 1);
        Object suffix = config.get("suffix");
        String imageFormat = suffix == null || suffix.toString().isEmpty() ? "png" : suffix.toString();

        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        Object charset = config.get("charset");
        hints.put(EncodeHintType.CHARACTER_SET, charset == null ? "UTF-8" : charset.toString());
        hints.put(EncodeHintType.MARGIN, toInt(config.get("margin"), 1, 0));
        if (format == BarcodeFormat.QR_CODE) {
            Object level = config.get("errorCorrection");
            ErrorCorrectionLevel ecLevel = ErrorCorrectionLevel.M;
            if (level != null) {
                try {
                    ecLevel = ErrorCorrectionLevel.valueOf(level.toString().toUpperCase());
                } catch (IllegalArgumentException e) {
                    ecLevel = ErrorCorrectionLevel.M;
                }
            }
            hints.put(EncodeHintType.ERROR_CORRECTION, ecLevel);
        }

        BitMatrix matrix = new MultiFormatWriter().encode(text.toString(), format, width, height, hints);
        BufferedImage image = toImage(matrix);
        if (!ImageIO.write(image, imageFormat, os)) {
            throw new IOException("no image writer for " + imageFormat);
        }
    }

    private static BufferedImage toImage(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? BLACK : WHITE);
            }
        }
        return image;
    }

    /**
     * The value as an int, or the default when it is missing, not a number or below min.
     */
    private static int toInt(Object value, int defaultValue, int min) {
        if (value instanceof Number) {
            int i = ((Number) value).intValue();
            return i >= min ? i : defaultValue;
        }
        if (value != null) {
            try {
                int i = Integer.parseInt(value.toString().trim());
                return i >= min ? i : defaultValue;
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
