package com.xc.support;

import android.util.Base64;

public class Base64Util {

  /**
  * <p>Base64 text of the bytes on one line, as a form value takes it</p>
  */
  public static String encode(byte[] data) {
    return Base64.encodeToString(data, Base64.NO_WRAP);
  }
}
