/*
 * Static helpers that convert an int to and from a four-byte little-endian array, build ID strings
 * from the clock or from two shared UUID generators, and mirror or rotate a bitmap with a Matrix.
 */
package com.caldanor.cbhycp.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.caldanor.cbhycp.utils.id.UUIDHexGenerator;
import com.caldanor.cbhycp.utils.id.UUIDHexLengthGenerator;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyUtil {
	public final static String POST_SCALE_VERTICAL = "vertical";
	public final static String POST_SCALE_HORIZONTAL = "horizontal";
	public final static String POST_SCALE_ANGLE = "angle";
	
	private static UUIDHexGenerator uuidGenerator = 
			new UUIDHexGenerator();
	private static UUIDHexLengthGenerator uuidLengthGenerator = 
			new UUIDHexLengthGenerator();   
	
	/**
	 * 字节数组转32位整型。
	 * 
	 * @param b 字节数组
	 * @return 转换得到32位整型的结果
	 */
	public static int bytesToInt(byte b[]) {
		// Byte 0 is least significant, and masks undo sign extension, so {0x01, 0x02, 0, 0} gives
		// 513. The array needs at least four elements.
		return (b[0] & 0xff) | (b[1] << 8) & 0x0000ff00
				| (b[2] << 16) & 0x00ff0000 | (b[3] << 24) & 0xff000000;
	}
	
	/**
	 * 整数转字节数组
	 * 
	 * @param integer int类型的整数
	 * @return byte[]字节数组
	 */
	public static byte[] intToByte(int integer) {
		byte[] bytes = new byte[4];
		
		// Writes the least significant byte first, so bytesToInt(intToByte(513)) returns 513.
		bytes[0] = (byte) (integer & 0x000000ff);
		bytes[1] = (byte) ((integer & 0x0000ff00) >> 8);
		bytes[2] = (byte) ((integer & 0x00ff0000) >> 16);
		bytes[3] = (byte) ((integer & 0xff000000) >> 24);
		
		return bytes;
	}
	
	/**
	 * 获取唯一字符串
	 */
	public static String getNm(){
		// Local time formatted down to milliseconds, followed by epoch milliseconds read from a
		// second Date.
		return new SimpleDateFormat("yyyyMMddHHmmssSS").format(new Date()) + new Date().getTime();
	}
	
	/**
	 * 生成UUID
	 * @return
	 */
	public static String getUuid() {
		return (String) uuidGenerator.generate();
	}
	
	/**
	 * 根据uuid的位数生成UUID
	 * @param length
	 * @return
	 */
	public static String getUuidBylength(int length) {
		// The length is set on the shared generator just before generate, so these two calls must
		// stay in this order.
		uuidLengthGenerator.setLength(length);
		return (String) uuidLengthGenerator.generate();
	}
	
	/**
	 * 处理图片镜像翻转
	 * @param bitmap
	 * @param code "vertical"-垂直镜像 "horizontal"-水平镜像 其他-按角度旋转
	 * @param angle 旋转角度
	 * @return
	 */
	public static Bitmap convertBitmap(Bitmap bitmap,String code,float angle) {  
           //拿到原图的宽和高  
        int w = bitmap.getWidth();  
        int h = bitmap.getHeight();  
        //创建一个新的画布，该画布的作用就是将原图处理成自己想要的bitmap  
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);  
        //创建画布  
        Canvas canvas = new Canvas(bmp);  
          
        Matrix mMatrix = new Matrix();  
        //设置翻转的角度  
        if(POST_SCALE_VERTICAL.equals(code)){
        	mMatrix.postScale(1, -1);
        }
        else if(POST_SCALE_HORIZONTAL.equals(code)){
        	mMatrix.postScale(-1, 1);
        }
        else {
        	mMatrix.postRotate(angle);
        }
        // A rotation that is not a multiple of 90 degrees yields a bitmap larger than w by h.
        bitmap  = Bitmap.createBitmap(bitmap, 0, 0, w, h,mMatrix, true); 
        // 将处理后的图绘制到画布上
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),new Rect(0, 0, w, h), null);
        return bitmap;  
    }  
}
