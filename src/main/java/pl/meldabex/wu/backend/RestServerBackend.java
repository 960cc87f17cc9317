/*
 * Sends each request as a JSON POST to a fixed backend URL on its own thread. Cookies from
 * Set-Cookie replies go into the WebView CookieManager, and later requests send them back as the
 * Cookie header. The public calls number requests from a synchronized counter, and the worker
 * thread posts the JSON result, or a Status of httperror, to the callback on the main looper.
 * Login clears all cookies and wraps its arguments in an open_session object. When a 200 reply
 * holds the text No session for at an index above zero, the thread logs in again with stored
 * credentials, may send a field-of-study choice, and then replays the original request under its
 * original id.
 */
package pl.meldabex.wu.backend;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.singletons.Constants;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;

public class RestServerBackend extends Backend {
	@Override
	public synchronized int login(JSONObject args, Callback callback) {
		// Pre-increment under the object lock gives each call a distinct id starting at 1; the
		// same id goes to the thread and back to the caller, so the callback can be matched.
		int res = ++mRequestId;
		// Cookies are cleared before the HttpThread is built, so that thread captures no old
		// session cookie for the open_session request.
		CookieManager.getInstance().removeAllCookie();
		JSONObject openSession=new JSONObject();		
		// The args become the value of one key, e.g. {"open_session": {"login": ...}}.
		try {openSession.put("open_session", args);} catch (JSONException e) {e.printStackTrace();}  
		HttpThread t = new HttpThread(res, openSession, callback);
		t.start();
		return res;
	}
	
	@Override
	public synchronized int invokerRequest(JSONObject args, Callback callback) {
		int res = ++mRequestId;
		HttpThread t = new HttpThread(res, args, callback);
		t.start();
		return res;
	}

	/**
	 * Replays a request under an id it is given, without taking a new one, so the caller's
	 * callback sees the id that caller first received.
	 */
	private int invokerRequest(JSONObject args, Callback callback, int res) {
		HttpThread t = new HttpThread(res, args, callback);
		t.start();
		return res;
	}
	
	/**
	 * Shared parser that turns raw Set-Cookie strings into cookie objects under browser-compatible
	 * rules.
	 */
	public static CookieSpec cookieSpec = new BrowserCompatSpec();
	
	/**
	 * Builds one CookieOrigin from the URI and parses each header against it; malformed headers
	 * are skipped, and a null header list gives an empty list.
	 */
	List<org.apache.http.cookie.Cookie> parseCookies(URI url, List<String> cookieHeaders) {
		List<org.apache.http.cookie.Cookie> cookies = new ArrayList<org.apache.http.cookie.Cookie>();
		if (cookieHeaders != null) {
			int port = url.getPort() < 0 ? 80 : url.getPort();
			boolean secure = "https".equals(url.getScheme());
			CookieOrigin origin = new CookieOrigin(url.getHost(), port, url.getPath(), secure);
			for (Iterator<String> iter=cookieHeaders.iterator(); iter.hasNext(); ) {
				String cookieStr = iter.next();
				Header hdr = new BasicHeader("Set-Cookie", cookieStr);
				try {
					cookies.addAll(cookieSpec.parse(hdr, origin));
				} catch(MalformedCookieException mfce) {
				}
			}
		}
		return cookies;
	}
	
	/**
	 * Last id handed out; it changes only inside the synchronized public calls.
	 */
	private int mRequestId = 0; 
	/**
	 * Bound to the main looper, so every callback runs on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Id of the relogin step being awaited; the relogin callbacks ignore replies that carry any
	 * other id.
	 */
	private int mTryToLoginRequestId = 0;
	private class HttpThread extends Thread{
		JSONObject mArgs;
		int mRequestId;
		Callback mCallback;
		/**
		 * Starts empty, so error fields can still be added when no body was parsed.
		 */
		JSONObject mResult;
		String mCookie;
		
		HttpThread(int requestId, JSONObject args, Callback callback){
			// the session's cookie is taken when the request is made, so a logout that drops the
			// cookies right after its requests still sends them in its session
			if (CookieManager.getInstance().hasCookies())
				mCookie = CookieManager.getInstance().getCookie(Preferences.getCookieDomain());
			mRequestId = requestId;
			mArgs = args;
			mCallback = callback;
			mResult = new JSONObject();
		}
		public void run(){
			String msg;
			URL url;
			HttpURLConnection connection = null;
			boolean fail = false;
			try{ 
				URI uri;
				url = new URL(Constants.BACKEND_API_URL);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
				connection.setReadTimeout(Constants.SOCKET_TIMEOUT);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				// With redirects not followed, a redirect status reaches the else branch below and
				// is reported as httperror with that code.
				connection.setInstanceFollowRedirects(false); 
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("charset", "utf-8");
				connection.setUseCaches(false);
				connection.setChunkedStreamingMode(0);	// 0 selects the default chunk size
				String data = mArgs.toString();
				
				// send the stored session cookies with the request
			    if (mCookie != null) {
			        connection.setRequestProperty("Cookie", mCookie);
			        Log.i("dbg", "Setting Cookie");
		        }
				
				// Writing the body sends the request; getResponseCode below then waits for the
				// reply.
				DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
				dos.write(data.getBytes("UTF-8"));
				dos.flush();
				
				// parse Set-Cookie headers
				uri = new URI(Constants.BACKEND_API_URL);
				int responseCode = connection.getResponseCode();
				// Headers are read before the status check, so cookies are saved on error replies
				// too.
				List<String> cookieHeaders = connection.getHeaderFields().get("Set-Cookie");
				// parse Set-Cookie cookieStr so the cookies can be added by the Cookie Manager
				List<org.apache.http.cookie.Cookie> cookies = parseCookies(uri, cookieHeaders);
				// cookies contains org.apache.http.cookie.Cookie objects
				if (cookies != null && cookies.size() > 0) {
					for (Iterator<org.apache.http.cookie.Cookie> iter=cookies.iterator(); iter.hasNext();) {
						org.apache.http.cookie.Cookie cookie = iter.next();

						// The cookie is rewritten as name=value with the API host as domain; its
						// path, expiry and other attributes are not carried over.
						String cookieStr = cookie.getName() + "=" + cookie.getValue() + "; domain=" + uri.getHost();
						Log.i("dbg", "Saving Cookie:"+cookie.getName());
						if(cookie.getDomain() != null){	// cookies without a domain are not stored
							CookieManager.getInstance().setCookie(uri.getHost(), cookieStr);
					        // Recording the host lets the next HttpThread constructor read cookies
					        // for that domain.
					        Preferences.setCookieDomain(uri.getHost());
						}
					}
					// Pushes the CookieManager state to persistent storage.
					CookieSyncManager.getInstance().sync();
				}
				// END parse Set-Cookie
				if (HttpURLConnection.HTTP_OK == responseCode) {
					// The body is decoded with the platform default charset, and lines are joined
					// with no separator.
					BufferedReader inp = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.defaultCharset()));
					StringBuffer strB = new StringBuffer();
					while( (msg = inp.readLine()) != null){
						strB.append(msg);
					}
					inp.close();
					// if the session expired, log in again and repeat the last request
					if(strB.indexOf("No session for") > 0){
						// The relogin path replays the request and delivers its result, so this
						// thread posts no callback of its own.
						reloginAndInvokeLastRequest(mArgs, mCallback, mRequestId);
						return;
					} 
					// A body that is not a JSON object throws JSONException, which ends as Status
					// httperror.
					mResult = new JSONObject(strB.toString());
				} else {
					/*FAILURE during request */
					mResult.put("Status", "httperror");
					mResult.put("ErrorCode", responseCode);
					fail = true;
				}
				
				
			}catch (ClientProtocolException e) {
				e.printStackTrace();
				fail = true;
			} catch (SocketTimeoutException e){
				e.printStackTrace();
				fail = true;	
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				fail = true;	
			} catch (IOException e) {
				e.printStackTrace();
				fail = true;				
			} catch (JSONException e) {
				e.printStackTrace();
				fail = true;
			} catch (URISyntaxException e) {
				e.printStackTrace();
				fail = true;
			} finally {
				if (connection != null) {
			        connection.disconnect();
		        }				
			}
			// Any caught exception also lands here, e.g. an IOException yields
			// {"Status":"httperror"}.
			if(fail){
				try { mResult.put("Status", "httperror");} catch (JSONException e) {e.printStackTrace();}
			}
			Log.d("wu", "   returning: " + mResult.toString());
			
			// deliver the result on the main thread
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// With a null callback the result is dropped.
					if(mCallback != null){
						mCallback.run(mRequestId, mResult);
					}
				}
			});
		}
		
		// relogin user and then run the last request
		private void reloginAndInvokeLastRequest(final JSONObject args, final Callback callback, final int res){
			JSONObject arguments=new JSONObject();
			try{
				arguments.put("login", Preferences.getLogin()); 
				arguments.put("password", Preferences.getPassword());
				arguments.put("type", Preferences.getUserType());
				arguments.put("app_id", Constants.APP_ID);
				// login takes a fresh id, stored before its thread can reply, and the callback
				// compares against it.
				mTryToLoginRequestId = Globals.getBackend().login(arguments, new Backend.Callback() {
					@Override
					public void run(final int loginRequestID, final JSONObject result) {
						Log.d("dbg1", result.toString());
						if(loginRequestID == mTryToLoginRequestId){							
							// A reply with neither OK nor choose_przyn counts as plain failure.
							if(result.isNull("OK")){
								// failure: the caller gets the login's reply, as repeating the
								// request would only meet the expired session again
								if(result.isNull("choose_przyn")){
									if(callback != null)
										callback.run(res, result);
									return;
								}
							} else {
								// success
								Preferences.setCacheMode(false);
							}
							// The field-of-study choice is sent and the last request is replayed
							// from its reply, once the field is chosen; its id replaces the login
							// id in mTryToLoginRequestId.
							if(!result.isNull("choose_przyn")){
								JSONObject arguments=new JSONObject();
								try{
									arguments.put("choose_przyn", Preferences.getFieldOfStudyId());
								}catch (JSONException e) {e.printStackTrace();}
								// The field-of-study id comes from preferences; a fresh request id
								// replaces the login id, so late login replies are ignored.
								mTryToLoginRequestId = Globals.getBackend().invokerRequest(arguments, new Backend.Callback() {
									@Override
									public void run(int loginRequestID, final JSONObject result) {
										Log.d("dbg2", result.toString());
										if(mTryToLoginRequestId == loginRequestID){
											if(result.isNull("OK")){
												// failure
											} else {
												// success
												Preferences.setCacheMode(false);
											}
											// Replayed under the original id whether the choice
											// reply held OK or not.
											RestServerBackend.this.invokerRequest(args, callback, res);
										}
									}
								});
							} else
							// run the last request
							RestServerBackend.this.invokerRequest(args, callback, res);
						}
					}
				});
			}catch(JSONException e){e.printStackTrace();}
		}
	}	
}
