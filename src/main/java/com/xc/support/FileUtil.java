package com.xc.support;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FileUtil {

  /**
  * <p>get file name without suffix from file path</p>
  * @param filePath
  * @return null for unknown name or suffix
  */
  public static String getFileName(String filePath) {
    String result = null;
    // The last "." must come after the last "/": "dir/name.txt" gives "name", "dir.d/name" null.
    int i = filePath.lastIndexOf("/"), j = filePath.lastIndexOf(".");
    if (i != -1 && j > i) {
      result = filePath.substring(i + 1, j);
    }
    return result;
  }

  /**
  * <p>get file name with suffix from file path</p>
  * @param filePath
  * @return null when the path has no "/"
  */
  public static String getFileNameWithSuffix(String filePath) {
    String result = null;
    // "/a/b.txt" gives "b.txt", and a trailing "/" gives "".
    int i = filePath.lastIndexOf("/");
    if (i != -1) {
      result = filePath.substring(i + 1);
    } 
    return result;
  }
  /**
  * <p>get file name suffix from file path</p>
  * @param filePath
  * @return null when the path has no "."
  */
  public static String getFileNameSuffix(String filePath) {
    String result = null;
    // "a.tar.gz" gives "gz". A dot inside a directory name also counts: "x.d/file" gives "d/file".
    int i = filePath.lastIndexOf(".");
    if (i != -1) {
      result = filePath.substring(i + 1);
    } 
    return result;
  }

  /**
  * <p>读取文本文件中的内容</p>
  * @param strFilePath
  * @return
  */
  public static String readFileAsString(String strFilePath) throws IOException{
    File file = new File(strFilePath);
    if (!file.exists()) {
        throw new FileNotFoundException(strFilePath);
    }
    // The 1 GiB (1073741824 byte) cap keeps file.length() within int range for the capacity cast
    // below.
    if (file.length() > 1024 * 1024 * 1024) {
        throw new IOException("File is too large");
    }
    StringBuilder sb = new StringBuilder((int) (file.length()));
    // The reader decodes across buffer ends, so a character split between two reads stays whole.
    try (InputStreamReader fs = new InputStreamReader(new FileInputStream(strFilePath), StandardCharsets.UTF_8)) {
        char[] buf = new char[10 * 1024];
        int len = 0;
        while ((len = fs.read(buf)) > 0) {
            sb.append(buf, 0, len);
        }
    }
    return sb.toString();
  }

  /**
   * 直接读取文件二进制码
   * @param strFilePath
   * @return
   * @throws IOException
   */
  public static byte[] readFileByBytes(String strFilePath) throws IOException {
    File file = new File(strFilePath);
    if (!file.exists()) {
        throw new FileNotFoundException(strFilePath);
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream(
            (int) file.length());
    BufferedInputStream in = null;
    try {
        in = new BufferedInputStream(new FileInputStream(file));
        short bufSize = 1024;
        byte[] buffer = new byte[bufSize];
        int len1;
        // read returns -1 only at end of stream, so a zero-length read keeps the loop going.
        while (-1 != (len1 = in.read(buffer, 0, bufSize))) {
            bos.write(buffer, 0, len1);
        }
        byte[] data = bos.toByteArray();
        return data;
    } finally {
        // Close failures on the input are printed and not rethrown, so the data already read is
        // still returned.
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        bos.close();
    }
  }

}
