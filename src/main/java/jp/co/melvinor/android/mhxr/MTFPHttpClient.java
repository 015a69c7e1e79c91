/*
 * Performs an HTTP or HTTPS request on a worker thread and hands the response to native code in
 * pieces, announced through MTFPJNI events. Native code configures the client with setters, calls
 * sendRequest to start an HttpGetTask, then pulls the status, Content-Length, Location and body
 * through the ByteBuffer getters. The task and the native side take turns over responseBuffer
 * through state: markReady sets it ACTIVE after the headers and whenever 5120 body bytes are
 * buffered. The task stops reading while state is ACTIVE, and signalFromCpp sets DONE so reading
 * resumes. CleanUp closes the connection and clears the task so another request can start.
 */
package jp.co.melvinor.android.mhxr;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class MTFPHttpClient
{
	/**
	 * Result codes sent as the first parameter of notifyRequestEvent and the last parameter of
	 * notifyStatus.
	 */
	private final static int RESULT_OK             = 0;
	private final static int RESULT_BUFFER_FULL    = 1;
	private final static int RESULT_HTTP_ERROR     = 2;
	private final static int RESULT_CANCELLED       = 3;
	
	private final int CERT_MODE_NONE        = 0;
	private final int CERT_MODE_CUSTOM      = 1;

	private final int FLAG_A                = 2;
	private final int FLAG_B                = 4;
	private final int FLAG_C                = 8;
	/**
	 * A securityMode equal to this value (16) makes HttpGetTask.run install
	 * createTrustAllSocketFactory and NoCheckHostnameVerifier on HTTPS connections.
	 */
	private final static int FLAG_NO_CHECK         = 0x000000010;
	private final int FLAG_E                = 0x000000020;

	private final int PROXY_NONE            = 0;
	private final int PROXY_HTTP            = 1;
	private final int PROXY_SOCKS           = 2;
	private final int PROXY_AUTO            = 3;

	private final int MODE_A                = 1;
	private final int MODE_B                = 2;
	private final int MODE_C                = 3;

	private final static int METHOD_GET    = 0;
	private final static int METHOD_POST   = 1;
	private final static int METHOD_PUT    = 2;
	private final static int METHOD_DELETE = 3;

	private final int STATE_IDLE            = 0;
	private final int STATE_ACTIVE          = 1;
	private final int STATE_DONE            = 2;

	private final static String TAG = "MTFPHttpClient";
	private final static String EVENT_NAME = "MTFPHttpOnRequestResponse";
	MTFPEvent event;

	Context context = null;
	
	String requestHeader = null;
	private String requestBody = null;
	
	byte[] requestData = null;

	String proxy = null;
	int method = 0;
	int securityMode = 0;
	int followRedirects = 0;
	String certificateName = null;
	byte[] certificateBytes = null;
	int certificateLength = 0;
    
	/* 別スレッドで実行するタスクのオブジェクト */
	private HttpGetTask task = null;

	/* MTFPHttpClientの状態 */
	private volatile int state = STATE_IDLE;   
	/* D法によるHttpClientの状態	 */
	private int requested = 0;
	
	/* タイムアウト時間（ミリ秒） */
	private final static int TIMEOUT_MS = 60000;
	
	/* Read関数で一度に読み込むバイト数 */
	private final static int CHUNK_SIZE = 1024;
	/**
	 * Body bytes buffered before reading pauses: five chunks of CHUNK_SIZE, 5120 bytes.
	 * readResponse never lets responseBuffer grow past this, so getRequestBody writes at most 4 +
	 * 5120 bytes.
	 */
	private final static int MAX_BUFFER_SIZE = 1024 * 5;

	/* HTTPレスポンス情報 */
	int responseCode;
	/**
	 * Parsed from the Content-Length header; 0 when the header is absent or empty.
	 */
	int contentLength;
	String locationUrl = null;
	private int clientId;
	/** レスポンス本体の読み込み用バッファ	 */
	ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

	/** タスクとの同期制御用	 */
	Object lock = new Object();

	/**
	 * コンストラクタ
	 */
	public MTFPHttpClient(Context context, int id)
	{
		MtDebug.trace(TAG, "MTFHttpClient Construct");
		this.context = context;
		state = STATE_IDLE;
		clientId = id;
	}
	
	/**
	 * 証明証を読み込む
	 * 
	 * @param inputStream
	 * @return
	 * @throws IOException
	 * @throws KeyManagementException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	private SSLSocketFactory loadCertificateSocketFactory(
										InputStream inputStream)
										throws IOException,
										KeyManagementException, 
										KeyStoreException,
										NoSuchAlgorithmException, 
										CertificateException
	{

		// BufferedInputStreamを用いてinputStreamを囲んでいる
		InputStream caInput = new BufferedInputStream(inputStream);

		Certificate ca = null;

		// 証明証を読み込む
		try
		{
			// CertificateFactoryクラスのインスタンスを生成
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			// 証明書を出力（DER符号化形式構造の交換可能な証明書 (上位レベル認証局によって作成された証明書)）
			ca = cf.generateCertificate(caInput);
			MtDebug.error(TAG, "ca="
					+ ((X509Certificate) ca).getSubjectDN());
		}
		catch(CertificateException e)
		{

		}
		finally
		{
			// InputStreamを閉じる
			caInput.close();
		}

		// 証明書をロード(置き換え)するためにKeyStoreクラスのインスタンスを生成
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

		// KeyStoreクラスの初期化
		keyStore.load(null, null);

		// 証明書をKeyStoreクラスのインスタンスに設定
		keyStore.setCertificateEntry("ca", ca);

		// 証明書付きKeyStoreクラスのインスタンスで、TrustManagerFactoryクラスのインスタンスを生成
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		// The keystore holds only the one certificate, so the trust managers built from it accept
		// server chains that lead to that certificate instead of the system roots.
		tmf.init(keyStore);

		// TrustManagerFactoryクラスのインスタンスがセットされたSSLContextのインスタンスを生成
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		return context.getSocketFactory();
	}

	/**
	 * 取得したところまでのデータをC++側に通知
	 * @param result	通知の種別
	 */
	final void notifyRequestEvent(int result)
	{
		// Two parameters, the result code and clientId, so the native side can tell which client
		// the event belongs to.
		event = new MTFPEvent(EVENT_NAME, 2);
		event.setParameter(0, event.new IntegerParameter(result));
		event.setParameter(1, event.new IntegerParameter(clientId));

		MTFPJNI.notifyEvent(event);
	}

	/**
	 * ステータスをC++側に通知
	 * @param result	HTTP通信の結果
	 */
	private void notifyStatus(int result)
	{
		// Three parameters, a leading 3, clientId, then the result, unlike the two-parameter
		// events of notifyRequestEvent that share EVENT_NAME.
		event = new MTFPEvent(EVENT_NAME, 3);
		event.setParameter(0, event.new IntegerParameter(3));
		event.setParameter(1,
				event.new IntegerParameter(clientId));
		event.setParameter(
				2,
				event.new IntegerParameter(result));
		MTFPJNI.notifyEvent(event);
	}

	/**
	 * Read関数で取得したデータを保持する配列を読み出し可能な状態にする。
	 */
	final void markReady()
	{
		// ACTIVE means responseBuffer holds data for the native side; HttpGetTask skips reading
		// until signalFromCpp or CleanUp sets DONE.
		synchronized (lock)
		{
			state = STATE_ACTIVE;
		}
	}

	final boolean isReady()
	{
		return state == STATE_ACTIVE;
	}
	
	static class NoCheckHostnameVerifier implements HostnameVerifier {
        public boolean verify(String hostname, SSLSession session) {  
           // Delegates to the platform default hostname verifier, so hostnames are checked as for
           // any HTTPS connection.
           return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);  
       }  
    }
    static class NoCheckX509TrustManager implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] cert, String s) {}
        public void checkServerTrusted(X509Certificate[] cert, String s) {}
        public X509Certificate[] getAcceptedIssuers() {return null;}
    }
    
    static SSLSocketFactory createTrustAllSocketFactory() throws KeyManagementException, NoSuchAlgorithmException{
        SSLContext sslContext = SSLContext.getInstance("SSL");
        // Null key and trust managers make the SSLContext use the platform defaults for both, with
        // a fresh SecureRandom.
        sslContext.init(null, null, new SecureRandom()); 
        return sslContext.getSocketFactory(); 
     }
    
	public void CleanUp()
	{
		// task is set to null only here, so after one request a later sendRequest starts a new
		// task only once CleanUp has run; finish disconnects and closes the task's streams.
		if (task != null)
		{
			task.finish();
			state = STATE_DONE;
			task = null;
		}
	}
	
	public int getLocationUrl(Object bffer)
	{
		ByteBuffer buffer = (ByteBuffer) bffer;
		// Writes the UTF-8 bytes of the Location header at the buffer's current position; a null
		// locationUrl or a buffer too small for the bytes throws, and the catch returns -1.
		buffer.order(ByteOrder.nativeOrder());

		try
		{
			byte[] url = locationUrl.getBytes("UTF-8");
			buffer.put(url);
		} 
    catch(Exception e)
		{
			MtDebug.trace(TAG, "getLocationUrl error");
			return -1;
		}
		return 0;
	}
	
	/**
	 * Native側へResponseBodyを書き込む
	 * 
	 * @param bufr	ByteBuffer
	 */
	public int getRequestBody(Object bufr)
	{
		/* パラメータをByteBufferクラスへ変換 */
		ByteBuffer buffer = (ByteBuffer) bufr;
		buffer.order(ByteOrder.nativeOrder());

		try
		{
			// ResponseBufferのサイズと内容をNative側へ送る
			byte[] stream = responseBuffer.toByteArray();
			// Layout is the body size as a native-order int at offset 0, then the body from offset
			// 4; for example, 5120 buffered bytes need a buffer of at least 5124. If the put
			// fails, -1 is returned before reset, so the bytes stay buffered.
			buffer.putInt(0, responseBuffer.size());
			buffer.position(4);
			buffer.put(stream);
			// 送信したら初期値に戻しておく
			responseBuffer.reset();
		} 
    catch(Exception e)
		{
			MtDebug.error(TAG, "getRequestBody error: " + e.getMessage());
			return -1;
		}
		return 0;
	}

	/**
	 * JAVAからC++へResponseHeaderを渡す
	 * 
	 * @param bufr	ByteBuffer
	 * @return int	Locationヘッダの長さ
	 */
	public int getResponseHeader(Object bufr)
	{
		/* parameter change */
		ByteBuffer buffer = (ByteBuffer) bufr;
		// Writes the status code at offset 0 and Content-Length at offset 4 as native-order ints;
		// both are 0 until the task reads the headers, since HttpGetTask's constructor resets
		// them.
		buffer.order(ByteOrder.nativeOrder());

		// レスポンス情報を設定
		buffer.putInt(0, responseCode);
		buffer.putInt(4, contentLength);
		
		// The return value is the Location string's length, or 0 when the header was missing, so
		// the caller knows whether getLocationUrl has anything to copy.
		return locationUrl != null ? locationUrl.length() : 0;
	}

	/**
	 * Send request
	 * 
	 * @param url	URL
	 * @param method	Method
	 * @param header	Header
	 * @param body	Body
	 * @param length	Body length
	 */
	public void sendRequest(String url, int method, String header, byte[] body, int length)
	{
		/* HTTP通信リクエスト状態(D法)を有効に */
		requested = 1;

		// While a task exists, even one whose thread has ended, further calls only set requested
		// and start nothing.
		if (task == null)
		{
			// レスポンスバッファを初期化
			responseBuffer.reset();

			// 非同期処理
			task = new HttpGetTask(this, url, method, header, body, length);
			task.start();
		}
	}

	/**
	 * Send request
	 * 
	 * @param url	URL
	 * @param header	Header
	 * @param body	Body
	 * @param method	Method
	 */
	public void sendRequest(String url, String header, String body, int method)
	{
		/* HTTP通信リクエスト状態(D法)を有効に */
		requested = 1;

		if (task == null)
		{
			// レスポンスバッファを初期化
			responseBuffer.reset();
		}
	}

	public void setCertificate(String data)
	{
		certificateName = data;
	}

	public void setCertificate(byte[] buffer, int length)
	{
		// Copies the first length bytes, so the caller may reuse buffer; these bytes are used only
		// when securityMode is not 16 and certificateName is null.
		certificateBytes = new byte[length];
		System.arraycopy(buffer, 0, certificateBytes, 0, length);
		certificateLength = length;
	}

	public void setRequestBody(String data)
	{
		requestBody = data;
	}

	public void setRequestHeader(String data)
	{
		requestHeader = data;
	}

	public void setSettingFlags(String proxy, int follow,
			int key)
	{
		this.proxy = proxy;
		this.followRedirects = follow;
		// key is compared with FLAG_NO_CHECK in HttpGetTask.run; proxy is read as "host" or
		// "host:port".
		securityMode = key;
	}

	public void signalFromCpp()
	{
		// Lets HttpGetTask resume reading once the native side has taken the buffered data.
		state = STATE_DONE;
	}

	/**
	 * Runs the whole exchange: connection and TLS setup, request headers and body, header capture
	 * under client.lock, then readResponse. Every exit from run, including the early returns, goes
	 * through finish in the finally block.
	 */
	static class HttpGetTask extends Thread
	{
		final MTFPHttpClient client;

		String url = null;
		URL parsedUrl = null;
		URLConnection connection = null;
		HttpURLConnection httpConnection = null;
		HttpsURLConnection httpsConnection = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		// Read関数で読み込むバイト数（byte）
		byte[] buffer = new byte[CHUNK_SIZE];
		public HttpGetTask(MTFPHttpClient client, String url, int method, String header, byte[] body, int length)
		{
			// body must be non-null with at least length bytes, since it is copied into
			// client.requestData; the response fields are zeroed so that a nonzero responseCode
			// later shows the headers arrived.
			this.client = client;
			this.url = url;
			this.client.requestHeader = header;
			this.client.method = method;
			this.client.requestData = new byte[length];
			System.arraycopy(body, 0, this.client.requestData, 0, length);
			
			client.responseCode = 0;
			client.contentLength = 0;

			MtDebug.trace(TAG, "url : " + this.url );
		}

		/**
		 * リクエストヘッダを適用
		 */
		private void applyRequestHeaders()
		{
			if (client.requestHeader != null)
			{
				// リクエストヘッダの適用
				String[] array = client.requestHeader.split("\r\n");

				// 格納
				for (int i = 0; i < array.length; i++)
				{
					// Lines are split on CRLF, and each line is split at its first ": ", so
					// "Accept: a: b" sets Accept to "a: b"; lines without ": " are dropped.
					int index = array[i].indexOf(": ", 0);
					if (-1 < index)
					{
						httpConnection.setRequestProperty(
								array[i].substring(0, index),
								array[i].substring(index + 2));
					}
				}
			}
		}

		/**
		 * Read関数でボディ取得
		 * 
		 * @param inputStream
		 */
		private void readResponse(InputStream inputStream)
		{
			// 読み込みループ
			try
			{
				/* 読み込みバッファサイズ */
				int buferSize = CHUNK_SIZE;

				/* ループを回すための変数の定義 */
				int readLen = 0;

				// Spins without sleeping while isReady is true, and leaves only at end of stream
				// or on an IOException.
				while (true)
				{
					// C++側がバッファを読み出すまでは読み込まずに待つ
					if (!client.isReady())
					{
						// ストリームからデータを読み取る
						readLen = inputStream.read(buffer, 0, buferSize);

						// ループを抜ける
						if (readLen < 0)
						{
							// すべてのデータを読み取ったことを通知
							client.notifyRequestEvent(RESULT_HTTP_ERROR);
							// End of stream posts code RESULT_HTTP_ERROR (2) through
							// notifyRequestEvent; any bytes still buffered remain for
							// getRequestBody.
							break;
						}

						// ResponseBufferに読み込み
						client.responseBuffer.write(buffer, 0, readLen);

						// Reaching 5120 bytes hands the buffer to the native side and pauses
						// reading until state leaves ACTIVE.
						if (client.responseBuffer.size() >= MAX_BUFFER_SIZE)
						{
							// C++側が読み出すまで読み込みを止める
							client.markReady();

							// バッファが一杯になったことを通知
							client.notifyRequestEvent(RESULT_BUFFER_FULL);
						}
						else
						{
							// チャンクから最大値の差分を求める
							int chunkDef = MAX_BUFFER_SIZE - client.responseBuffer.size();
							// Shrinks the next read to the room left: with 4500 bytes buffered,
							// chunkDef is 620, so at most 620 more bytes are read and the buffer
							// cannot pass 5120.
							if (chunkDef > CHUNK_SIZE)
							{
								// バッファサイズを元に戻す
								buferSize = CHUNK_SIZE;
							}
							else
							{
								// バッファサイズを最大サイズより足りない分だけ設定
								buferSize = chunkDef;
							}
						}
					}

				} // ループ終了

			}
			catch (IOException e)
			{
				// 通信エラーとした
				final String message = "[Http Exception]" + e.getMessage();
				MtDebug.error(TAG, message);
				// Read errors are reported through notifyStatus, not notifyRequestEvent.
				client.notifyStatus(RESULT_HTTP_ERROR);
			}
		} // 呼び出し側へ戻る

		/**
		 * 何もしない
		 */
		private void reserved()
		{
		}

		public void closeStream(Closeable target)
		{
			if(null != target)
			{
				try
				{
					target.close();
				}
				catch(IOException ignore)
				{
				}
			}
		}

		public void finish()
		{
			if(null != httpConnection)
			{
				httpConnection.disconnect();
			}
			// closeStream skips null and ignores close errors, and the fields are nulled, so
			// finish can run more than once, as on the early error returns followed by finally.
			closeStream(outputStream);
			outputStream = null;
			closeStream(inputStream);
			inputStream = null;
		}

		/**
		 * 非同期処理メソッド
		 */
		@Override
		public void run()
		{
			try
			{
				/* URLオブジェクトの生成 */
				parsedUrl = new URL(url);
				if (client.proxy != null)
				{
					String[] proxyInfo = client.proxy.split(":");

					String sProxyHost = proxyInfo[0];
					// "host:3128" gives port 3128, while "host" alone falls back to 8080.
					int sProxyPort = 8080;

					if (2 <= proxyInfo.length)
					{
						sProxyPort = Integer.parseInt(proxyInfo[1]);
					}

					// Always an HTTP proxy type, whatever the URL's scheme.
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(sProxyHost, sProxyPort));
					/* Open a connection to that URL. */
					connection = parsedUrl.openConnection(proxy);
				}
				else
				{
					/* Open a connection to that URL. */
					connection = parsedUrl.openConnection();
				}
				// タイムアウト時間設定(ミリ秒)
				connection.setReadTimeout(TIMEOUT_MS);
				// Both timeouts are 60 s; exceeding either raises SocketTimeoutException, which is
				// reported as RESULT_CANCELLED.
				connection.setConnectTimeout(TIMEOUT_MS);


				/* Cast URLConnection to HttpUrlConnection. */
				httpConnection = (HttpURLConnection) connection;

				if (url.indexOf("http://") == -1)
				{
					if (client.securityMode == FLAG_NO_CHECK)
					{
						httpsConnection = (HttpsURLConnection) connection;
						try 
						{
							httpsConnection.setSSLSocketFactory(MTFPHttpClient.createTrustAllSocketFactory());
							
						    httpsConnection.setHostnameVerifier(new NoCheckHostnameVerifier());  
						} 
						catch (Exception e)
						{
							client.notifyRequestEvent(RESULT_OK);
							finish();
							return;
						}
					}
					else if (client.certificateName != null)
					{
						MtDebug.trace(TAG, "mCertificate");
	
						// An empty name installs nothing, leaving the connection's default TLS
						// setup.
						if (client.certificateName.length() != 0)
						{
							// カスタム証明書
							R.raw rawInstance = new R.raw();
							httpsConnection = (HttpsURLConnection) connection;
	
							try
							{
								// 入力ストリーム
								InputStream inputStream;
								Class<?> raw = R.raw.class;

								// 指定された文字列（ファイル名）がオプジェクトとして見つかるので取得
							    java.lang.reflect.Field field = raw.getField(client.certificateName);
	
								// The name must match a field of R.raw, so "cert" reads
								// R.raw.cert, and its int value is the resource id opened below; a
								// missing field ends in the catch as an HTTP error.
								int res = (Integer) field.get(rawInstance);
								// InputStreamを開く
								inputStream = client.context.getResources().openRawResource(res);
	
	                            // httpsを繋ぐソケットをセットする
                                httpsConnection.setSSLSocketFactory(client.loadCertificateSocketFactory(inputStream));
							}
							catch(Exception e)
							{
									client.notifyStatus(RESULT_HTTP_ERROR);
									finish();
									return;
							}
	
						}
					}
					else if (client.certificateBytes != null && client.certificateLength != 0)
					{
						MtDebug.trace(TAG, "mCertificateBuff");
	
						httpsConnection = (HttpsURLConnection) connection;
						InputStream inputStream;
						try
						{
							// InputStreamを開く
							inputStream = new ByteArrayInputStream(client.certificateBytes);
							httpsConnection.setSSLSocketFactory(client.loadCertificateSocketFactory(inputStream));
						}
						catch (Exception ex)
						{

							// 証明書追加エラー
							client.notifyStatus(RESULT_HTTP_ERROR);

							// 終了処理
							finish();
							return;
						}
					}
				}

				/* Choose between down from URLConnection. */
				if (client.followRedirects != 0)
				{
					// Automatically follow redirects for this HttpURLConnection.
					httpConnection.setInstanceFollowRedirects(true);
				}
				else
				{
					// リダイレクトをしない
					httpConnection.setInstanceFollowRedirects(false);
				}

				// リクエストヘッダの適用
				applyRequestHeaders();

				// 変数methodの処理を実行
				if (client.method == METHOD_GET)
				{
					// GETは何もしてない
					httpConnection.setRequestMethod("GET");
					httpConnection.connect();
				}
				else if (client.method == METHOD_POST || client.method == METHOD_PUT)
				{
					if (client.method == METHOD_POST)
					{
						httpConnection.setRequestMethod("POST");
						httpConnection.setDoOutput(true);
					}
					else
					{
						httpConnection.setRequestMethod("PUT");
						httpConnection.setDoOutput(true);
					}

					// キャッシュの使用をしない
					httpConnection.setUseCaches(false);
					// Method and output settings must come before connect; the whole requestData
					// is then written, flushed and closed before the response is read.
					httpConnection.connect();

					// リクエストボディを送信
					outputStream = new BufferedOutputStream(
							httpConnection.getOutputStream());
					// ボディ情報を書き込む
					outputStream.write(client.requestData);
					outputStream.flush();

					// OutputStreamを閉じる
					closeStream(outputStream);
					outputStream = null;
				}
				else if (client.method == METHOD_DELETE)
				{
					// DELEATEは何もしてない
					httpConnection.setRequestMethod("DELETE");
					httpConnection.connect();
				}

				// Any other method value sets nothing, so the connection's default GET is sent
				// when getResponseCode connects. The lock ensures code, length and Location are
				// all set before markReady and the RESULT_OK event.
				synchronized (client.lock)
				{
					// レスポンス情報の設定（アクセスが入ってしまうのでsynchronized句で囲う）
					client.responseCode = httpConnection.getResponseCode();
					// ContentLengthがレスポンスヘッダにない場合の対処
					String contectLength = httpConnection.getHeaderField("Content-Length");
					if (contectLength != null && !contectLength.isEmpty())
					{
						client.contentLength = Integer.parseInt(contectLength);
					}
					else
					{
						client.contentLength = 0;
					}
					
					client.locationUrl = httpConnection.getHeaderField("Location");
					
					// The body is not read until the native side calls signalFromCpp, because
					// readResponse waits while state is ACTIVE.
					client.markReady();
				}
				// レスポンスヘッダ取得を通知
				client.notifyRequestEvent(RESULT_OK);

				// InputStreamを取得
				inputStream = httpConnection.getInputStream();
				// メッセージボディの読み込み
				if (inputStream != null)
				{
					// Read関数を用いてレスポンスを取り出す
					readResponse(inputStream);
				}
				else
				{
					// C++にHTTP失敗のステータスを通知
					client.notifyStatus(RESULT_HTTP_ERROR);
				}
			}
			catch (SocketTimeoutException e)
			{
				//C++にCanselステータスを通知
				client.notifyStatus(RESULT_CANCELLED);
			}
			catch (IOException e)
			{
				// A nonzero responseCode means the headers arrived before the failure, for example
				// getInputStream throwing on a 404, so the body is read from the error stream
				// instead.
				if (client.responseCode != 0)
				{
					// ステータスコード
					inputStream = httpConnection.getErrorStream();

					// InputStreamが読み込めた場合
					if (inputStream != null)
					{
						// Read関数を用いてレスポンスを取り出す
						readResponse(inputStream);
					}
					else
					{
						// 通信エラー
						final String message = "[Http Exception]"
								+ e.getMessage();
						MtDebug.error(TAG, message);
						client.notifyStatus(RESULT_HTTP_ERROR);
					}
				}
				else
				{
					// 通信エラー
					final String message = "[Http Exception]" + e.getMessage();
					MtDebug.error(TAG, message);
					client.notifyStatus(RESULT_HTTP_ERROR);
				}
			}
			finally
			{
				// Disconnects and closes the streams on every path, including after readResponse
				// returns.
				finish();
			}
		}
	}
}
