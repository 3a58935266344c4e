// Stand-in for Decoder.BASE64Encoder (the BASE64Encoder jar the OCR services use): encode(byte[]) hands on to
// the platform's android.util.Base64, on one line.
package Decoder;

import android.util.Base64;

public class BASE64Encoder {

    public String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
