package com.xc.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

  /**
  * <p>POST the form-encoded params to url and return the reply body</p>
  * @param accessToken sent as the access_token query parameter when it is not empty
  * @throws IOException when the server cannot be reached or does not answer 200
  */
  public static String post(String url, String accessToken, String params) throws IOException {
    if (accessToken != null && accessToken.length() > 0) {
      url = url + (url.indexOf("?") < 0 ? "?" : "&") + "access_token=" + accessToken;
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    connection.setConnectTimeout(20000);
    connection.setReadTimeout(60000);
    connection.setDoOutput(true);
    OutputStream out = connection.getOutputStream();
    out.write(params.getBytes("UTF-8"));
    out.close();
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new IOException(url + " answered " + connection.getResponseCode());
    }
    InputStream in = connection.getInputStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int len;
    while ((len = in.read(buffer)) != -1) {
      body.write(buffer, 0, len);
    }
    in.close();
    connection.disconnect();
    return body.toString("UTF-8");
  }
}
