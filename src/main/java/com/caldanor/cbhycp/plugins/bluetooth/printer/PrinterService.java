/*
 * Builds printer command bytes for alignment, line spacing, position, indent, blank lines, styled
 * text and one-dimensional barcodes, and writes them through a BluetoothChatService. Every public
 * method first stores the service it is given in mChatService and then calls sendMessage one or
 * more times. sendMessage checks that the service reports state 3; otherwise it shows a short
 * toast and drops the bytes. Settings go out as separate writes before the data they affect, so
 * style or barcode settings always reach the printer ahead of the text or barcode content.
 */
package com.caldanor.cbhycp.plugins.bluetooth.printer;

import android.content.Context;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

public class PrinterService {
	
    /**
     * Replaced on every public call with the service argument, and read by sendMessage, so it
     * holds whichever service the most recent public call passed in.
     */
    private BluetoothChatService mChatService = null;
    /**
     * Used only to show the toast when the printer is not connected.
     */
    private Context context;
	/**
	 * 对齐方式
	 * */
	public static class ALIGN {

		public final static int ALIGN_LEFT =1;
		public final static int ALIGN_CENTER =2;
		public final static int ALIGN_RIGHT =3;

	}

	/**
	 * hri字符的打印位置
	 * */
	public static class LOCATION {

		/**
		 * Matched by print1DBarcode, which maps each value to the same number as the last byte of
		 * the text-position command.
		 */
		public final static int NONE = 0;
		public final static int ABOVE = 1;
		public final static int BELOW = 2;
	}

	/**
	 * 条形码类型
	 * */
	public static class TYPE {

		/**
		 * print1DBarcode uses these values to pick which content-length rule applies, and
		 * printATBarCode sends them unchanged as the type byte of the barcode command.
		 */
		public final static int UPC_A = 65;
		public final static int UPC_E = 66;
		public final static int JAN13 = 67;
		public final static int JAN8 = 68;
		public final static int CODE39 = 69;
		public final static int ITF = 70;
		public final static int CODABAR = 71;
		public final static int CODE93 = 72;
		public final static int CODE128 = 73;
		public final static int UCC = 74;

	}
	
	public PrinterService(Context context){
		this.context=context;
	}

	/**
	 * 设置对齐方式
	 * @param mChatService
	 * @param align
	 */
	public void printAlignType(BluetoothChatService mChatService, int align){
    	this.mChatService=mChatService;
		byte[] bs = null;
		// Each alignment value maps to the same two-byte prefix with a last byte one lower, e.g.
		// ALIGN_CENTER (2) sends 0x1B 0x61 0x01.
		if (align == ALIGN.ALIGN_LEFT) {
			 bs = new byte[] { (byte)0x1B, (byte)0x61, (byte)0x00 };
		} else if (align == ALIGN.ALIGN_CENTER) {
			 bs = new byte[] { (byte)0x1B,(byte) 0x61,(byte) 0x01 };
		} else if (align == ALIGN.ALIGN_RIGHT) {
			 bs = new byte[] { (byte)0x1B, (byte)0x61, (byte)0x02 };
		}
		
		sendMessage(bs);		
	}
	
	/**
	 * 打印并且换成n个单位
	 * */
	 public void printLineSpacing(BluetoothChatService mChatService, int n){
		this.mChatService=mChatService;
        // The (byte) cast keeps only the low 8 bits, so n is expected in 0 to 255; e.g. 300 would
        // be sent as 44.
        byte[] buffer = new byte[]{(byte) 0x1B, (byte) 0x33, (byte) n};

        sendMessage(buffer);
	 }

    /**
     * 打印的位置
     * nH(0-255),且 surplus = nL+nH*256
     * */
    public void printLocation(BluetoothChatService mChatService, int nL, int nH){
    	this.mChatService=mChatService;
        // The position is split into a low byte then a high byte, with surplus = nL + nH*256; e.g.
        // 300 is sent as nL 44 and nH 1.
        byte[] buffer = new byte[]{(byte) 0x1B, (byte)0x24, (byte)nL, (byte)nH};

        sendMessage(buffer);
    }

    /**
     * 打印缩进
     * nH(0-255),且 surplus = nL+nH*256
     * */
    public void printLeave(BluetoothChatService mChatService, int nL, int nH){
    	this.mChatService=mChatService;
        // Uses the same low/high byte split as printLocation, but with a different command prefix.
        byte[] buffer = new byte[]{(byte) 0x1D, (byte)0x4C, (byte)nL, (byte)nH};

        sendMessage(buffer);
    }
    
    /**
     * 打印换行(空白行)
     * @param mChatService
     * @param lineNum 行数
     */
    public void printLineFeed(BluetoothChatService mChatService,int lineNum){
    	this.mChatService=mChatService;
    	try {
			// Each line is a separate CRLF write, so lineNum 3 makes three writes; zero or a
			// negative count sends nothing.
			for (int i = 0; i < lineNum; i++) {
				sendMessage("\r\n".getBytes("US-ASCII"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
    }

    /**
     * 打印字符串
     * @param mChatService
     * @param isBlod 是否加粗      >=1: true
     * @param underline 下划线   >=1: true
     * @param doubleSize 放大     >=1: true
     * @param str 字符串
     * @param charsetName 字符格式（GBK GB2312）
     */
    public void printString(BluetoothChatService mChatService, int isBlod, int underline, int doubleSize, String str, String charsetName){

        this.mChatService=mChatService;
        byte[] buffer = null;
        // Any value of 1 or more turns a style on; 0 and negatives turn it off.
        boolean IsBold = isBlod >= 1 ? true : false;
        boolean IsUnderLine = underline >= 1 ? true : false;
        boolean IsDouble = doubleSize >= 1 ? true : false;
        try {
            // All eight branches send bold, underline and size settings in one write and differ
            // only in each last byte: 0x01 or 0x00 for bold and underline, 0x11 or 0x00 for size.
            // Because every style is set explicitly, the settings from an earlier call do not
            // carry over.
            if (IsBold == true && IsUnderLine == true && IsDouble == true) {
                buffer = new byte[]{(byte) 0x1B, (byte) 0x45, (byte) 0x01, (byte) 0x1B, (byte) 0x2D, (byte) 0x01, (byte) 0x1D, (byte) 0x21, (byte) 0x11};
            } else if (IsBold == true && IsUnderLine == false && IsDouble == true) {
                buffer = new byte[]{(byte) 0x1B, (byte) 0x45, (byte) 0x01, (byte) 0x1B, (byte) 0x2D, (byte) 0x00, (byte) 0x1D, (byte) 0x21, (byte) 0x11};
            } else if (IsBold == true && IsUnderLine == true && IsDouble == false) {
                buffer = new byte[]{(byte) 0x1B, (byte) 0x45, (byte) 0x01, (byte) 0x1B, (byte) 0x2D, (byte) 0x01, (byte) 0x1D, (byte) 0x21, (byte) 0x00};
            } else if (IsBold == true && IsUnderLine == false && IsDouble == false) {
                buffer = new byte[]{(byte) 0x1B, (byte) 0x45, (byte) 0x01, (byte) 0x1B, (byte) 0x2D, (byte) 0x00, (byte) 0x1D, (byte) 0x21, (byte) 0x00};
            } else if (IsBold == false && IsUnderLine == true && IsDouble == true) {
                buffer = new byte[]{(byte) 0x1B, (byte) 0x45, (byte) 0x00, (byte) 0x1B, (byte) 0x2D, (byte) 0x01, (byte) 0x1D, (byte) 0x21, (byte) 0x11};
            } else if (IsBold == false && IsUnderLine == true && IsDouble == false) {
                buffer = new byte[]{(byte) 0x1B, (byte) 0x45, (byte) 0x00, (byte) 0x1B, (byte) 0x2D, (byte) 0x01, (byte) 0x1D, (byte) 0x21, (byte) 0x00};
            } else if (IsBold == false && IsUnderLine == false && IsDouble == true) {
                buffer = new byte[]{(byte) 0x1B, (byte) 0x45, (byte) 0x00, (byte) 0x1B, (byte) 0x2D, (byte) 0x00, (byte) 0x1D, (byte) 0x21, (byte) 0x11};
            } else if (IsBold == false && IsUnderLine == false && IsDouble == false) {
                buffer = new byte[]{(byte) 0x1B, (byte) 0x45, (byte) 0x00, (byte) 0x1B, (byte) 0x2D, (byte) 0x00, (byte) 0x1D, (byte) 0x21, (byte) 0x00};
            }
            // The style bytes go out before the text so they apply to it; if the charset name is
            // unknown, the exception is caught after the style bytes have already been sent.
            sendMessage(buffer);
            sendMessage(str.getBytes(charsetName));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

	/**
	 * 打印条形码
	 * @param mChatService
	 * @param barcodeType 条码类型 65- 74
	 * @param barcodeContent	条码内容
	 * @param hri 条码上的文字位置 0-2
	 * @param moudle 模块宽度
	 * @param height 高度 1---255
	 */
	public void print1DBarcode(BluetoothChatService mChatService, int barcodeType ,String barcodeContent, int hri, int moudle,int height){
		this.mChatService=mChatService;
		byte[] buffer = null;
		// The per-type checks below test this length in characters, not in bytes.
		int length = barcodeContent.length();
		// 打印隐含HRI字符
		if (hri==LOCATION.NONE) {
			// HRI positions 0, 1 and 2 map directly to the last byte of this command.
			buffer = new byte[] { (byte)0x1D, (byte)0x48, (byte)0x00 };
		} else if (hri==LOCATION.ABOVE) {
			buffer = new byte[] { (byte)0x1D,(byte)0x48, (byte)0x01 };
		} else if (hri==LOCATION.BELOW) {
			buffer = new byte[] { (byte)0x1D,(byte)0x48, (byte)0x02 };
		}
		sendMessage(buffer);
		
		
		// 打印模块宽度
		if (moudle < 0) {
			moudle = 0;
		}
		buffer = new byte[] { (byte)0x1D, (byte)0x77, (byte)moudle };
		sendMessage(buffer);
		
		// 打印高度
		if (height < 1) {
			height = 1;
		}
		buffer = new byte[] { (byte)0x1D, (byte)0x68, (byte)height };
		sendMessage(buffer);

		// 各种类型条码, 内容长度不符合类型时不发送
		buffer = null;
		if (barcodeType == TYPE.UPC_A || barcodeType == TYPE.UPC_E) {
			if (barcodeType == TYPE.UPC_A) {
				if (length == 11 || length == 12) {
					buffer = printATBarCode(barcodeType,barcodeContent);
				}
			} else {
				// UPC_E accepts either 6 to 8 characters or 11 to 12, and both ranges build the
				// same command.
				if (length >= 6 && length <= 8) {
					buffer = printATBarCode(barcodeType,barcodeContent);
				} else if (length == 11 || length == 12) {
					buffer = printATBarCode(barcodeType,barcodeContent);
				}
			}
		} else if (barcodeType == TYPE.JAN13) {
			if (length == 12 || length == 13) {
				buffer = printATBarCode(barcodeType,barcodeContent);
			}
		} else if (barcodeType == TYPE.JAN8) {
			if (length == 7 || length == 8) {
				buffer = printATBarCode(barcodeType,barcodeContent);
			}
		} else if (barcodeType == TYPE.CODE39 || barcodeType == TYPE.CODABAR) {
			if (length >= 1) {
				buffer = printATBarCode(barcodeType,barcodeContent);
			}
		} else if (barcodeType == TYPE.ITF) {
			// ITF needs an even length from 2 to 255; e.g. 14 passes and 13 is dropped.
			if (length >= 2 && length <=255 && length%2 ==0) {
				buffer = printATBarCode(barcodeType,barcodeContent);
			}
		} else if (barcodeType == TYPE.CODE93 || barcodeType == TYPE.CODE128 || barcodeType == TYPE.UCC ) {
			if (length >= 1 && length <=255) {
				buffer = printATBarCode(barcodeType,barcodeContent);
			}
		}
		if (buffer != null) {
			sendMessage(buffer);
		}
		
	}
	
	/**
	 * 打印条码
	 * */
	private byte[] printATBarCode(int barcodeType,String barcodecontent) {  
	     
		// The command is the fixed prefix, the type byte and a count byte taken from the content's
		// byte length, followed by the content bytes. E.g. CODE128 with "ABC" gives 7 bytes: 0x1D
		// 0x6B 73 3 followed by the three letters.
		byte[] barcondcommand= { (byte)0x1D, (byte)0x6B, (byte)barcodeType, (byte)barcodecontent.getBytes().length };
	     
	     
	    byte[] barcode = new byte[barcondcommand.length+barcodecontent.getBytes().length];  
	     
	    System.arraycopy(barcondcommand, 0, barcode, 0, barcondcommand.length);  
	    System.arraycopy(barcodecontent.getBytes(), 0, barcode, 0+barcondcommand.length, barcodecontent.getBytes().length);  
	     
	    return barcode;  
	}

	private void sendMessage(byte[] buffer){
		// 3: 已连接状态
		if (mChatService.getState() != 3) {
			Toast.makeText(context, "没有和设备进行连接",
					Toast.LENGTH_SHORT).show();
			return;
		}
		mChatService.write(buffer);
	}
	
	
}
