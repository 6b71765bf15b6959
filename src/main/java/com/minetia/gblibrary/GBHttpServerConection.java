package com.minetia.gblibrary;

import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP connection tool
 * 
 */
public class GBHttpServerConection {
	private static final String TAG = "ServerConnection";

	/** Connection and socket timeout in milliseconds * */
	private static int timeout = 20 * 1000;

	/**
	 * To establish HTTP connection
	 * 
	 * @param url  Request url
	 * @param body Post body
	 * @param method HTTP GET, POST, otherwise PUT
	 * @param contentType HTTP request content type, "json" or other
	 * @return Sparse array that includes HTTP status code(1 is success, 0 is failed) and
	 *         response body(Json object)
	 */
	public SparseArray<String> connect(String url, String body, String method, String contentType) {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		SparseArray<String> response = null;

		if (method.compareTo("GET") == 0) {
			response = httpGet(httpClient, url, contentType);
		} else if (method.compareTo("POST") == 0) {
			response = httpPost(httpClient, url, body, contentType);
		} else {
			response = httpPut(httpClient, url, body, contentType);
		}

		return response;
	}

	/**
	 * HTTP GET method
	 * 
	 * @param httpClient HTTP client
	 * @param url Request url
	 * @param contentType Content type, "json" or other
	 * @return Sparse array that include HTTP code(1 is success, 0 is failed) and response
	 *         body(Json object)
	 */
	private SparseArray<String> httpGet(HttpClient httpClient, String url, String contentType) {
		HttpResponse response = null;
		HttpEntity entity = null;

		String strJson = "connection-error";
		int result = 0;
		SparseArray<String> jsonBundle = new SparseArray<String>();

		for (int i = 0; i < 3; i++) {

			HttpGet request = new HttpGet(url);

			if (contentType.compareTo("json") == 0) {
				request.setHeader("Content-Type", "application/json");
			} else {
				request.setHeader("Content-Type", "application/x-www-form-urlencoded");
			}

			try {
				response = httpClient.execute(request);
				int code = response.getStatusLine().getStatusCode();
				if (code == HttpStatus.SC_OK) { // Connection success
					entity = response.getEntity();
					strJson = EntityUtils.toString(entity, "UTF-8");
					result = 1;
					break;
				}
			} catch (Exception e) {
				GBLogUtil.e(TAG, "Exception:" + e.toString());

				if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException
						|| e instanceof NoHttpResponseException) {
					continue;
				}

				break;
			} finally {

				if (request != null) {
					request.abort();
				}

			}
		}

		jsonBundle.put(result, strJson);
		return jsonBundle;
	}

	/**
	 * HTTP POST method
	 * 
	 * @param httpClient HTTP client
	 * @param url Request url
	 * @param body Post body
	 * @param contentType HTTP request content type, "json" or other
	 * @return Sparse array that includes HTTP status code(1 is success, 0 is failed) and
	 *         response body(Json object)
	 */
	private SparseArray<String> httpPost(HttpClient httpClient, String url, String body, String contentType) {
		HttpPost request = null;
		HttpResponse response = null;
		HttpEntity entity = null;

		String strJson = "connection-error";
		int result = 0;
		SparseArray<String> stringBundle = new SparseArray<String>();

		for (int i = 0; i < 3; i++) {
			request = new HttpPost(url);

			// the header defines the data format
			if (contentType.compareTo("json") == 0) {
				request.setHeader("Content-Type", "application/json");
			} else {
				request.setHeader("Content-Type", "application/x-www-form-urlencoded");
			}

			try {

				StringEntity se = new StringEntity(body, "UTF-8");
				request.setEntity(se);

			} catch (java.nio.charset.UnsupportedCharsetException e) {

				GBLogUtil.e(getClass().getName(), e.getMessage());

			}

			try {
				
				response = httpClient.execute(request);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					entity = response.getEntity();

					strJson = EntityUtils.toString(entity, "UTF-8");

					result = 1;

					break;

				}
			} catch (Exception e) {
				GBLogUtil.e(TAG, "Exception:" + e.toString());

				if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException
						|| e instanceof NoHttpResponseException) {
					GBLogUtil.i(TAG, "retry");
					continue;
				}

				break;
			} finally {

				if (request != null) {
					request.abort();
				}

			}
		}

		stringBundle.put(result, strJson);
		return stringBundle;

	}

	/**
	 * HTTP PUT method
	 * 
	 * @param httpClient HTTP client
	 * @param url Request url
	 * @param body Post body
	 * @param contentType HTTP requst content type, "json" or other
	 * @return Sparse array that includes HTTP status code(1 is success, 0 is failed) and
	 *         response body(Json object)
	 */
	private SparseArray<String> httpPut(HttpClient httpClient, String url, String body, String contentType) {
		HttpPut request = null;
		HttpResponse response = null;
		HttpEntity entity = null;

		String strJson = "connection-error";
		int code = 0;
		SparseArray<String> jsonBundle = new SparseArray<String>();

		for (int i = 0; i < 3; i++) {
			request = new HttpPut(url);

			// the header defines the data format
			if (contentType.compareTo("json") == 0) {
				request.setHeader("Content-Type", "application/json");
			} else {
				request.setHeader("Content-Type", "application/x-www-form-urlencoded");
			}

			try {

				StringEntity se = new StringEntity(body, "UTF-8");
				request.setEntity(se);

			} catch (java.nio.charset.UnsupportedCharsetException e) {

				GBLogUtil.e(getClass().getName(), e.getMessage());

			}

			try {
				
				response = httpClient.execute(request);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					
					entity = response.getEntity();

					strJson = EntityUtils.toString(entity, "UTF-8");

					code = 1;

					break;
				}
			} catch (Exception e) {
				GBLogUtil.e(TAG, "Exception:" + e.toString());

				if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException
						|| e instanceof NoHttpResponseException) {

					continue;

				}

				break;
			} finally {

				if (request != null) {
					request.abort();
				}

			}
		}

		jsonBundle.put(code, strJson);
		return jsonBundle;
	}

	/**
	 * HTTP GET method with a default HTTP client
	 * 
	 * @param url Request url
	 * @return Sparse array that includes HTTP status code(1 is success, 0 is failed) and
	 *         response body(Json object)
	 */
	public static SparseArray<String> httpGetRequest(String url) {
		HttpGet request = null;
		HttpResponse response = null;
		HttpEntity entity = null;

		String strJson = "connection-error";
		int result = 0;
		SparseArray<String> jsonBundle = new SparseArray<String>();

		for (int i = 0; i < 3; i++) {

			request = new HttpGet(url);

			try {

				response = new DefaultHttpClient().execute(request);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // Connection
																					// success
					entity = response.getEntity();
					strJson = EntityUtils.toString(entity, "UTF-8");
					result = 1;
					break;

				}
			} catch (Exception e) {
				GBLogUtil.e(TAG, "Exception:" + e.toString());

				if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException
						|| e instanceof NoHttpResponseException) {

					continue;

				}

				break;

			} finally {

				if (request != null) {

					request.abort();

				}

			}
		}

		jsonBundle.put(result, strJson);

		return jsonBundle;
	}

	/**
	 * POST file to server with Multipart/Form,
	 * 
	 * @param strURL Request url
	 * @param fileType Post file type
	 * @param otherParams Request params
	 * @return Sparse array that includes status code(1 is success, 0 is failed) and response body
	 */
	public static SparseArray<String> uploadFile(String strURL, String filePath, String fileType,
			HashMap<String, String> otherParams, String uploadName) {

		String result = "connection-error";
		int code = 0;
		SparseArray<String> jsonBundle = new SparseArray<String>();

		URL url = null;
		try {

			url = new URL(strURL);

		} catch (MalformedURLException e1) {

			e1.printStackTrace();

			jsonBundle.put(code, result);

			return jsonBundle;

		}

		HttpURLConnection conn = null;
		
		// boundary line
		String BOUNDARY = Long.toHexString(System.currentTimeMillis());
		
		String LINEND = "\r\n";
		
		InputStream inputStream = null;

		InputStream in = null;
		
		DataOutputStream outStream = null;
		
		OutputStream outputStream = null;
		
		byte[] buffer;

		File uploadFile = null;

		String fileName = "";

		if (filePath != null && !filePath.trim().equals("")) {

			uploadFile = new File(filePath);

			fileName = uploadFile.getName();

		}

		for (int i = 0; i < 3; i++) {

			try {

				conn = (HttpURLConnection) url.openConnection();

			} catch (IOException e1) {

				e1.printStackTrace();

				break;

			}

			try {

				conn.setDoInput(true);
				conn.setDoOutput(true);

				// Don't use cache
				conn.setUseCaches(false);
				
				conn.setRequestMethod("POST");

				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				
				outputStream = conn.getOutputStream();

				outStream = new DataOutputStream(outputStream);

				StringBuffer strBuffer = new StringBuffer();

				for (Iterator<String> iter = otherParams.keySet().iterator(); iter.hasNext();) {

					String name = iter.next();
					String value = otherParams.get(name);
					
					strBuffer.append(LINEND).append("--").append(BOUNDARY).append(LINEND);
					strBuffer.append("Content-Disposition: form-data; name=\"").append(name).append("\"")
							.append(LINEND);
					strBuffer.append(LINEND);

					outStream.writeBytes(strBuffer.toString());
					strBuffer.setLength(0);

					outStream.write(value.getBytes("UTF-8"));

				}

				if (filePath != null && !filePath.trim().equals("")) {

					// file parameters
					strBuffer.append(LINEND).append("--").append(BOUNDARY).append(LINEND);
					strBuffer.append("Content-Disposition: form-data; filename=\"").append(fileName).append("\"; name=\"")
							.append(uploadName).append("\"").append(LINEND);
					strBuffer.append("Content-Type: ").append(fileType).append("; charset=").append("UTF-8")
							.append(LINEND).append(LINEND);

					outStream.writeBytes(strBuffer.toString());

					inputStream = new FileInputStream(uploadFile);

					// each size of transport file
					int fileSize = 1024;

					buffer = new byte[fileSize];

					int len = 0;

					while ((len = inputStream.read(buffer)) > 0) {

						outStream.write(buffer, 0, len);

					}

				}

				outStream.writeBytes(LINEND + "--" + BOUNDARY + "--" + LINEND);

				outStream.flush();

				int res = conn.getResponseCode();

				if (res / 100 == 2) {

					code = 1;

					in = conn.getInputStream();

					result = convertStreamToString(in);

					break;
				}

			} catch (IOException e) {
				GBLogUtil.e(TAG, "Exception:" + e.toString());
				if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException
						|| e instanceof NoHttpResponseException) {
					continue;
				}
				break;

			} finally {

				try {

					if (outStream != null) {

						outStream.close();

					}

					if (outputStream != null) {

						outputStream.close();

					}

					if (inputStream != null) {

						inputStream.close();

					}

					if (in != null) {

						in.close();

					}

					if (conn != null) {

						conn.disconnect();

					}
				} catch (IOException e) {

					e.printStackTrace();

				}
			}
		}

		jsonBundle.put(code, result);

		return jsonBundle;
	}

	/**
	 * Convert stream to string
	 * 
	 * @param is input stream
	 * @return content of the stream
	 * @throws IOException
	 */
	public static String inputStream2String(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int i = -1;

		while ((i = is.read()) != -1) {
			baos.write(i);
		}

		return baos.toString();
	}

	/**
	 * Convert stream to string
	 * 
	 * @param inputStream input stream, read as UTF-8
	 * @return content of the stream, empty if the stream is null
	 * @throws IOException
	 */
	private static String convertStreamToString(InputStream inputStream) throws IOException {
		String result = "";

		if (inputStream != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];

			Reader reader = null;

			try {
				reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
					writer.flush();
				}

			} finally {

				if (inputStream != null) {
					inputStream.close();
				}

				if (writer != null) {
					writer.close();
				}

				if (reader != null) {
					reader.close();
				}

			}

			result = writer.toString();

		}

		return result;
	}
}
