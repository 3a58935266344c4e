package com.caldanor.igm.h6scratch;

import android.graphics.*;
import am.util.printer.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ScratchTest {
    @Test
    public void explore() throws Exception {
        Picture page = new Picture();
        Canvas c0 = page.beginRecording(360, 720);
        c0.drawColor(Color.WHITE); Paint p = new Paint(); p.setColor(Color.BLACK); c0.drawRect(0,0,180,720,p);
        page.endRecording();
        Bitmap bm = Bitmap.createBitmap(360, 720, Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bm));
        Matrix m = new Matrix(); m.postScale(380f/360, 760f/720);
        Bitmap b = Bitmap.createBitmap(bm, 0, 0, 360, 720, m, false);
        System.out.println("H6 " + b.getWidth() + "x" + b.getHeight() + " " + Integer.toHexString(b.getPixel(1,1)));
        PrinterWriter pw = new PrinterWriter58mm(b.getHeight(), b.getWidth());
        pw.setAlignCenter();
        System.out.println("H6 " + pw.getDataAndReset().length);
        java.util.List<byte[]> l = pw.getImageByte(b); System.out.println("H6 bands " + l.size() + " " + l.get(0)[8] + " " + l.get(0)[8+30] + " " + l.get(0)[8+47]);
        b.recycle();
        pw.feedPaperCutPartial();
        System.out.println("H6 " + pw.getDataAndClose().length);
    }
}
