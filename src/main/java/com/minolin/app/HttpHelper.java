/*
 * Makes one blocking HTTP request and returns an ApiResponse instead of throwing. Decoded text
 * goes into json, raw bytes go into data, and failures are described in errorMessage. A non-empty
 * postData turns the request into a POST. When gzip is requested on platforms older than API 9,
 * the body is read as bytes and unpacked by hand after the connection is done.
 */
package com.minolin.app;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public class HttpHelper {

	/**
	 * A name/value pair passed to addRequestProperty, which adds a value, so a repeated name gets
	 * several values instead of replacing the first.
	 */
	static class RequestHeader
	{
		String name;
		String value;
	}

	public static ApiResponse fetch(String address, String postData, String cookie, String outputFormat, 
			boolean gzip, ArrayList<RequestHeader> headers) {
        // Both strings start empty, so on success errorMessage stays "" and json is "" unless text
        // was read.
        ApiResponse result = new ApiResponse();
        result.json = "";
        result.errorMessage = "";
 
        StringBuilder sb = new StringBuilder();
        
        // The two buffers are 32768-unit read chunks: chars for the text path and bytes for the
        // binary path.
        char[] buffer = new char[32768];
        byte[] byteBuffer = new byte[32768];
        
        long startTime = SystemClock.uptimeMillis();

        Log.v("http_req", address);
        
        
        try { 
            URL url = new URL(address);
            URLConnection conn = url.openConnection();
            
            if (headers != null)
            {
            	for (RequestHeader header : headers) 
            		conn.addRequestProperty(header.name, header.value);
            }

            HttpURLConnection httpConn = (HttpURLConnection)conn;
            httpConn.setDoInput(true);
            httpConn.setConnectTimeout(10000);
            // A connect or read timeout of 10 s raises SocketTimeoutException, an IOException,
            // which is reported as "IO ...".
            httpConn.setReadTimeout(10000);

            // postData must not be null; "" means no body is sent. Enabling output makes
            // HttpURLConnection send a POST instead of a GET.
            if (!postData.equals("")) {
                httpConn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os);
                osw.write(postData);
                osw.close();
            }

            // Reading the response code sends the request. Only 200 counts as success, so a 204 or
            // 304 also ends in an error message.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            	conn.getHeaderFields();
            	
            	// Bytes are read when outputFormat is "bin", or when gzip is requested below API
            	// 9. In that second case, the text is unzipped from data after the try block.
            	if ( (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && gzip) || outputFormat.equals("bin"))
            	{ // raw bytes; gzipped text is unpacked below on API < 9
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            		try (InputStream is = httpConn.getInputStream()) {
            			int n = 0;
                        n = is.read(byteBuffer);
                        while (n != -1) {
                            outputStream.write(byteBuffer, 0, n);
                            n = is.read(byteBuffer);
                        }
            		}
            		result.data = outputStream.toByteArray();
            		outputStream.close();
            	} else {
             		// The reader uses the platform's default charset, not any charset the response
             		// declares.
             		try (InputStreamReader streamReader = new InputStreamReader(httpConn.getInputStream())) {
                    int n = streamReader.read(buffer);
                    while (n != -1) {
                        sb.append(buffer, 0, n);
                        n = streamReader.read(buffer);
                    }
                }
            	}

            } else {
            	// Returns with json "" and data not set.
            	result.errorMessage = "Response code " + httpConn.getResponseCode();
            	return result;
            }

        } catch (MalformedURLException e) {
        	result.errorMessage = "URL " + e.getMessage();
        	return result;
        } catch (IOException e) {
        	result.errorMessage = "IO " + e.getMessage();
        	return result;
        } catch (IllegalAccessError e) {
        	result.errorMessage = "Access " + e.getMessage();
        	return result;
        }
        
        // After the binary branch, sb was never filled, so json is "" here.
        result.json = sb.toString();
        
        // This only applies to "text". With "bin", the bytes stay packed in data. For example,
        // "text" with gzip on API 8 read the packed body above, and it is inflated here into json.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && gzip && outputFormat.equals("text")) {
        	 try {
 				GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(result.data));
 				
 				ByteArrayOutputStream baos = new ByteArrayOutputStream();
 				byte[] buf = new byte[4096];

 				int len;
 				while ((len=gis.read(buf, 0, buf.length)) != -1)
 					baos.write(buf, 0, len);
 				
 				gis.close();
 				baos.close();
 				result.json = baos.toString();
           } catch (IOException e) {
          	result.errorMessage = "IO " + e.getMessage();
          	return result;
          }
        }
        // Logs how long the whole call took, in milliseconds of uptime.
        Log.v("TAG", "HTTP " + String.valueOf(SystemClock.uptimeMillis() - startTime));
        return result;
	}
}
