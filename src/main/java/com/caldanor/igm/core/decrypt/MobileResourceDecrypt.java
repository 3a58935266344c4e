/*
 * Copies the app's assets into internal storage. Files whose names end in html, js, css or
 * properties are hex-decoded and AES-decrypted back to text; all other files are copied byte for
 * byte. copyAndDecryptAssets walks an asset folder recursively and hands each file to
 * copyAndDecryptFile or copyFile, while copyAndDecryptConfig handles configs.properties alone and
 * the clear methods delete those copies. decrypt(InputStream) and crypt instead stream raw binary
 * ciphertext straight into a String, using the same key.
 */
package com.caldanor.igm.core.decrypt;

import android.content.Context;

import com.caldanor.cbhycp.utils.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MobileResourceDecrypt {
    private static  final String TAG = "com.caldanor.igm.core.decrypt.MobileResourceDecrypt";
    private Context context;
    private String key;
    /**
     * These are matched with endsWith and no dot, so any asset whose name ends in these letters is
     * treated as encrypted text.
     */
    private String[] encryptSuffixs = new String[]{"html","js","css","properties"};
    public MobileResourceDecrypt(Context context) {
        this.context = context;
        // Both decryption paths use this string's default-charset bytes directly as the AES key,
        // with no hashing, so it must encode to 16, 24 or 32 bytes.
        key = "YOUR_AES_KEY_16B";
    }

    /**
     * Uses AES in ECB mode with PKCS5 padding. Any exception, such as a wrong key or bad padding,
     * becomes a null return.
     */
    private byte[] decrypt(byte[] content, String password) {
        try {
            byte[] keyBytes = getKey(password);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return cipher.doFinal(content); // 明文
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    private byte[] getKey(String password) {
        byte[] keyBytes= new byte[24];
        if(password!=null)
            keyBytes=password.getBytes();
        return  keyBytes;
    }

    /**
     * When decryption fails, decrypt returns null and new String(null) throws, which makes
     * copyAndDecryptFile fall back to the text as it was read.
     */
    private  String decodeContent(String sContent,String pass){
        byte[] btContent = parseHexStr2Byte(sContent);
        byte[] btDecont = decrypt(btContent,pass);
        return new String(btDecont);
    }

    /**
     * Reads two hex digits per byte, high nibble first: "a1" gives 10*16+1 = 161, stored as (byte)
     * -95. An odd trailing digit is ignored, an empty string returns null, and a non-hex digit
     * throws NumberFormatException.
     */
    private  byte[] parseHexStr2Byte(String hexStr) {
        if (hexStr.length() < 1)
            return null;
        byte[] result = new byte[hexStr.length()/2];
        for (int i = 0;i< hexStr.length()/2; i++) {
            int high = Integer.parseInt(hexStr.substring(i*2, i*2+1), 16);
            int low = Integer.parseInt(hexStr.substring(i*2+1, i*2+2), 16);
            result[i] = (byte) (high * 16 + low);
        }
        return result;
    }


    /**
     * Reads the stream as UTF-8 in 1024-char chunks and returns null on any read error. Closing
     * the reader also closes the given stream.
     */
    public String file2String( InputStream is){
        StringWriter writer = new StringWriter();
        InputStreamReader in=null;
        try {
            in = new InputStreamReader(is,"utf-8");
            try {
                char[] buff = new char[1024];
                int len = 0;
                while (-1 != (len = in.read(buff)))
                {
                    writer.write(buff, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }finally{
            if(in!=null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return writer.toString();
    }


    /**
     * Creates the parent folders and an empty target file, then streams the asset across in 5 KB
     * chunks.
     */
    private  void copyFile( String src,String desc){
        try {
            File targetFile = new File(desc);
            targetFile.getParentFile().mkdirs();
            if (!targetFile.exists()) {
                targetFile.createNewFile();
            }
            InputStream is = context.getAssets().open(src);
            FileOutputStream fos = new FileOutputStream(desc);
            byte[] buffer = new byte[5 * 1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            fos.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The asset is read as UTF-8 text, decoded when its name matches a suffix, and written with
     * the default charset. Any decoding failure keeps the text as read; only a null read result
     * skips writing.
     */
    private void copyAndDecryptFile( String src,String desc) {
        try {
            File targetFile = new File(desc);
            targetFile.getParentFile().mkdirs();
            if (!targetFile.exists()) {
                targetFile.createNewFile();
            }
            InputStream is = context.getAssets().open(src);
            String content = null;

            try {

                content = file2String(is);
                try {
                    for (String suffix : encryptSuffixs) {
                        if (src.endsWith(suffix)) {
                            content = decodeContent(content, key);
                            break;
                        }
                    }
                }catch (Exception e){
                    // 解密失败时保留原内容
                }
            }catch(Exception e){

            }

            if(content==null){
                is.close();

                return ;
            }else{
                FileOutputStream fos = new FileOutputStream(targetFile);
                fos.write(content.getBytes());

                fos.flush();
                is.close();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public  void copyAndDecryptConfig( ){

        copyAndDecryptFile("configs.properties",
                context.getFilesDir().getAbsolutePath()+ File.separator+"configs.properties");
    }

    public  void clearConfigCache(){
        String desc = context.getFilesDir().getAbsolutePath()+ File.separator+"configs.properties";
        File file = new File(desc);
        if(file.exists()){
            file.delete();
        }
    }
    public void clearMobileCache(){
        File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "mobile");
        FileUtil.deleteDir(file);
    }

    /**
     * AssetManager.list returns the children of a folder and an empty array for a plain file, and
     * that decides between recursing and copying. Example: "/www" becomes "www"; then
     * "www/index.html" is decrypted to desc/index.html and "www/logo.png" is copied unchanged.
     */
    public  void copyAndDecryptAssets(String src, String desc) {


        try {

            if(src.startsWith("/")){
               src= src.substring(1);
            }

            String fileNames[] = context.getAssets().list(src);
            if (fileNames.length > 0) {
                File file = new File(desc);
                file.mkdirs();
                for (String fileName : fileNames) {
                    copyAndDecryptAssets(src + "/" + fileName, desc + "/" + fileName);
                }
            } else {
                boolean decrypt = false;
                for (String suffix : encryptSuffixs) {
                    if (src.endsWith(suffix)) {
                        decrypt = true;
                        break;
                    }
                }
                if(decrypt){
                    copyAndDecryptFile(src,desc);
                }else{
                    copyFile(src,desc);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String decrypt(InputStream ins) throws Exception {
        return crypt(ins, Cipher.DECRYPT_MODE);
    }

    /**
     * The output always becomes a String in the default charset. Full blocks go through update and
     * the last short read goes through doFinal. Example: a 32-byte input gives two 16-byte update
     * calls, then read returns -1 and doFinal() completes the result.
     */
    public String crypt(InputStream ins, int mode) throws Exception {

        String clearText = null;
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(mode, new SecretKeySpec(key.getBytes(), "AES"));



        int bufferSize = cipher.getBlockSize();
        int cipherBufferSize = cipher.getOutputSize(bufferSize);
        byte[] inputBuffer = new byte[bufferSize];

        boolean more = true;
        byte[] outputBuffer = new byte[cipherBufferSize];

        int len = 0;
        StringBuilder sb = new StringBuilder();
        ByteArrayOutputStream clearBytes = new ByteArrayOutputStream();
        while (more) {
            // A read shorter than one block ends the loop, and doFinal then processes that partial
            // chunk.
            len = ins.read(inputBuffer);
            if (len == bufferSize) {
                clearBytes.write(outputBuffer, 0, cipher.update(inputBuffer, 0, bufferSize, outputBuffer));
            } else {
                more = false;
            }
        }
        if (len > 0) {
            outputBuffer = cipher.doFinal(inputBuffer, 0, len);
        } else {
            outputBuffer = cipher.doFinal();
        }
        clearBytes.write(outputBuffer);

        clearText = new String(clearBytes.toByteArray());
        return sb.append(clearText).toString();
    }
}
