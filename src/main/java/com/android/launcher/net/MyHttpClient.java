/*
 * Wraps one Apache HttpClient with pooled connections, a 10-second connect timeout, a 30-second
 * read timeout and proxy settings taken from system properties. doGet builds a request with
 * createHttpGet, sends it through executeHttpRequest and turns a 200 response into text. Callers
 * can also use those two steps directly, and must then consume the response entity themselves.
 */
package com.android.launcher.net;

import com.android.launcher.log.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * HTTP访问。系统属性（http.proxyHost、http.proxyPort等）中的代理设置生效。
 */
public class MyHttpClient {

	private static final String TAG = "MyHttpClient";
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int SOCKET_TIMEOUT = 30 * 1000;

	private final HttpClient mHttpClient;

	public MyHttpClient() {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(SOCKET_TIMEOUT)
				.build();
		// Plain http only: the hosts the app calls are all http
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
		// Only the http scheme is registered with the pooling manager, so a request to another
		// scheme fails in execute, and doGet then returns null.
		mHttpClient = HttpClientBuilder.create()
				.useSystemProperties()
				.setConnectionManager(new PoolingHttpClientConnectionManager(registry))
				.setDefaultRequestConfig(config)
				.build();
	}

	/**
	 * GET请求
	 *
	 * @return 返回的内容（未指定编码时按UTF-8），状态码不是200或请求失败时为null
	 */
	public String doGet(String url) {
		try {
			HttpResponse response = executeHttpRequest(createHttpGet(url));
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// Consuming the body of a non-200 response returns its connection to the pool
				// before null is returned.
				EntityUtils.consume(entity);
				return null;
			}
			// A response with no body gives null rather than an empty string.
			return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
		} catch (Exception e) {
			// Any failure, including a timeout or an I/O error, is logged with the URL and
			// reported as null.
			Log.w(TAG, "doGet " + url, e);
			return null;
		}
	}

	public HttpRequestBase createHttpGet(String url) {
		return new HttpGet(url);
	}

	/**
	 * The caller reads the response and must consume its entity to free the connection.
	 */
	public HttpResponse executeHttpRequest(HttpRequestBase request) throws IOException {
		return mHttpClient.execute(request);
	}
}
