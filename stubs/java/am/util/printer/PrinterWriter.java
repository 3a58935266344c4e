// Stand-in for am.util.printer.PrinterWriter (AMPrinter library): builds ESC/POS commands (alignment, raster
// image, feed and partial cut) for a receipt printer of a given paper width.
package am.util.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Only alignment, raster image and partial cut commands are built here; the library's writer also
 * prints text and sets font size.
 */
public abstract class PrinterWriter {

    private final int parting;
    private final int width;
    private ByteArrayOutputStream bos = new ByteArrayOutputStream();

    /**
     * @param parting 图片按此高度（点）分段发送
     * @param width   图片最大宽度（点），不超过纸宽
     * @param maxWidth 纸宽可打印的点数
     */
    PrinterWriter(int parting, int width, int maxWidth) {
        this.parting = parting;
        this.width = Math.min(width, maxWidth);
        // ESC @ 初始化打印机
        bos.write(0x1B);
        bos.write(0x40);
    }

    /** ESC a 1 居中 */
    public void setAlignCenter() {
        bos.write(new byte[]{0x1B, 0x61, 0x01}, 0, 3);
    }

    /** ESC a 0 居左 */
    public void setAlignLeft() {
        bos.write(new byte[]{0x1B, 0x61, 0x00}, 0, 3);
    }

    /** GS V 66 0 进纸并半切 */
    public void feedPaperCutPartial() {
        bos.write(new byte[]{0x1D, 0x56, 0x42, 0x00}, 0, 4);
    }

    public byte[] getDataAndReset() {
        byte[] data = bos.toByteArray();
        bos.reset();
        return data;
    }

    public byte[] getDataAndClose() throws IOException {
        byte[] data = bos.toByteArray();
        bos.close();
        bos = null;
        return data;
    }

    /**
     * 图片转为光栅位图命令 GS v 0，每段不超过 parting 行；深色点打印
     */
    public List<byte[]> getImageByte(Bitmap image) {
        Bitmap bitmap = image;
        if (bitmap.getWidth() > width) {
            bitmap = Bitmap.createScaledBitmap(image, width, image.getHeight() * width / image.getWidth(), true);
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rowBytes = (w + 7) / 8;
        int[] pixels = new int[w];
        List<byte[]> data = new ArrayList<>();
        for (int top = 0; top < h; top += parting) {
            int rows = Math.min(parting, h - top);
            byte[] band = new byte[8 + rowBytes * rows];
            band[0] = 0x1D;
            band[1] = 0x76;
            band[2] = 0x30;
            band[3] = 0x00;
            band[4] = (byte) (rowBytes & 0xFF);
            band[5] = (byte) ((rowBytes >> 8) & 0xFF);
            band[6] = (byte) (rows & 0xFF);
            band[7] = (byte) ((rows >> 8) & 0xFF);
            for (int y = 0; y < rows; y++) {
                bitmap.getPixels(pixels, 0, w, 0, top + y, w, 1);
                for (int x = 0; x < w; x++) {
                    int c = pixels[x];
                    int gray = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                    if (Color.alpha(c) > 127 && gray < 128) {
                        band[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
            data.add(band);
        }
        if (bitmap != image) {
            bitmap.recycle();
        }
        return data;
    }
}
