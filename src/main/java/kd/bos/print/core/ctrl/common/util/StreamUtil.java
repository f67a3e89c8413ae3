/*
 * Two stream helpers: a buffered copy that drains an input into an output without closing either
 * stream, and a quiet close that ignores null and swallows IOException.
 */
package kd.bos.print.core.ctrl.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 流工具。
 */
public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * 把输入流剩余的内容全部写到输出流，每次最多读 bufferSize 字节，返回复制的字节数。
     * 两个流都不关闭。
     */
    public static long copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        // A zero or negative size falls back to a 1024-byte buffer instead of failing on an empty
        // or negative array length.
        byte[] buffer = new byte[bufferSize > 0 ? bufferSize : 1024];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        // Flushed once at the end; a read or write failure propagates and leaves in the output
        // whatever was already written.
        out.flush();
        return total;
    }

    /**
     * 安静地关闭流；null 与关闭时的异常都忽略。
     */
    public static void closeStream(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            // 关闭失败不影响已读写的内容
        }
    }
}
