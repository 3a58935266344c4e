/*
 * Bitmap helpers: decode a downsampled image from a path, draw one w by h cell of a sprite sheet
 * through a clip, scale to a target size, and draw outlined text.
 */
package com.caldanor.cbhycp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UtilImg {
	/**
	 * 根据路径 创建bitmap
	 * **/
	public static Bitmap CreatImage(String pathName){
		Bitmap bitmap = null;
		File file = new File(pathName);
		Log.d("UtilImg pathName",pathName);
		// Returns null if the path is not an existing file or reading fails.
		if (file.exists()&&file.isFile()) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				// The decoder rounds this down to 8, so each side is about one eighth size.
				options.inSampleSize = 10;
				// 开始读入图片
				FileInputStream fis = new FileInputStream(file);
				bitmap = BitmapFactory.decodeStream(fis, null, options);
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	public final void cuteImage(Canvas canvas, Paint paint, Bitmap bitmap , int x, int y,int w, int h,int cx,int cy){
		
		//保存画布，剪切后再恢复
		canvas.save();
		//剪切范围
		canvas.clipRect(x,y,x+w,y+h);
		//绘制
		canvas.drawBitmap(bitmap, x-cx*w, y-cy*h, paint);
		
		//切记恢复画布，否则每次绘制剪切区域越来越小
		canvas.restore();
	}
	/**
     * 缩放图片
     *
     * @param bitmap
     * @param w
     * @param h
     * @return
     */
    public static Bitmap zoomImage(Bitmap bitmap, int w, int h){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		Matrix matrix = new Matrix();

		// The float cast avoids integer division: 200x100 to 100x100 gives 0.5 and 1.0.
		float scaleWidht = ((float) w / width);
		float scaleHeight = ((float) h / height);

		matrix.postScale(scaleWidht, scaleHeight);

		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
    public void drawText(
    		String str, Canvas mCanvas, Paint mPaint, int x, int y,int fontColor,int BorderColor)
    {
		//保存画布，与末尾的恢复成对
		mCanvas.save();
	  	// Border copies at four one-pixel offsets under the fill form an outline; the paint stays
	  	// fontColor afterwards.
	  	mPaint.setColor(BorderColor);
		mCanvas.drawText(str, x + 1, y, mPaint);
		mCanvas.drawText(str, x, y - 1, mPaint);
		mCanvas.drawText(str, x, y + 1, mPaint);
		mCanvas.drawText(str, x - 1, y, mPaint);
		
		mPaint.setColor(fontColor);
		mCanvas.drawText(str, x, y, mPaint);
		
		mCanvas.restore();
    }
}
