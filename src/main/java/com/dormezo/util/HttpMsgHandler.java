/*
 * Runs HTTP GET and POST requests and file downloads, each call on a new background thread, and
 * reports each outcome as a Message to the Handler given to the constructor, so results arrive on
 * that Handler's thread. A successful request comes back under the caller's response ID, with arg1
 * holding the status code and obj the body decoded as UTF-8. Failures of the POST methods come
 * back as GetMsgError, with the caller's ID in arg1. Downloads send DownProgress repeatedly, then
 * DownComplete or DownError. Calls need no set order, and several can run at once because each
 * starts its own thread.
 */
package com.dormezo.util;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpMsgHandler
{
	/**
	 * Target for every result message; when it is null, requests and downloads still run but
	 * nothing is reported.
	 */
	protected Handler mHandler = null;
	/**
	 * Holds only the most recently started worker; each call replaces it without waiting for the
	 * previous thread to finish.
	 */
	private Thread newThread;
	
	/**
	 * These codes share the what slot with the caller's own IDs, so an ID of 0, 10, 11 or 12 would
	 * be indistinguishable from them; IDs from UserMessageBegin (100) upward stay clear.
	 */
	public static final int GetMsgError = 0;   //请求出错
	public static final int UserMessageBegin = 100;   //用户自定消息起始标识
	public static final int DownProgress = 10;  //下载的字节数
	public static final int DownComplete = 11;  //完成下载
	public static final int DownError = 12;  //下载出错

	public HttpMsgHandler(Handler mhandler) {
		this.mHandler = mhandler;
	}

	/**
	 * Sends a GET with no parameters. A status other than 200 is still reported under
	 * nRespMessageID, with the status in arg1 and "error" as obj, so the receiver must check arg1
	 * to tell a failure from a success.
	 */
	public void sendHttpGetMsg(final String strUrl, final int nRespMessageID) {
		newThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String strReqUrl = strUrl+"?";
					HttpGet httpRequest = new HttpGet(strReqUrl);
					HttpClient httpclient = new DefaultHttpClient();
					// Both timeouts are in milliseconds: 15 s to connect and 15 s of silence while
					// reading.
					httpclient.getParams().setParameter("http.connection.timeout", 15000);
					httpclient.getParams().setParameter("http.socket.timeout", 15000);
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					
					int nStatusCode = httpResponse.getStatusLine().getStatusCode();
					if(nStatusCode==HttpStatus.SC_OK){
						String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
						if (mHandler != null) {
							mHandler.obtainMessage(nRespMessageID, nStatusCode, 1, strResult).sendToTarget();
						}
					} else {
						if (mHandler != null) {
							mHandler.obtainMessage(nRespMessageID, nStatusCode, 1, "error").sendToTarget();
						}								
					}
				} catch (ClientProtocolException e) {
					// Here the caller's ID travels as an Integer in obj, not in arg1 as in the
					// POST methods, and arg1 stays 0.
					if (mHandler != null) {
						mHandler.obtainMessage(GetMsgError, nRespMessageID).sendToTarget();
					}
				} catch (IOException e) {
					if (mHandler != null) {
						mHandler.obtainMessage(GetMsgError, nRespMessageID).sendToTarget();
					}
				}
			}
		});
		newThread.start();
	}
	
	/**
	 * Posts the pairs as an application/x-www-form-urlencoded body, so [a=1, b=x y] becomes
	 * "a=1&b=x+y". A status other than 200 is reported as GetMsgError, with the ID in arg1 and the
	 * status in arg2.
	 */
	public void sendHttpPostMsg(final String strUrl, final List<BasicNameValuePair> params, final int nRespMessageID) {
		newThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String param = URLEncodedUtils.format(params, "UTF-8");
					HttpPost httpRequest = new HttpPost(strUrl);
					StringEntity entity = new StringEntity(param);
					entity.setContentType("application/x-www-form-urlencoded");
					httpRequest.setEntity(entity);
					HttpClient httpclient = new DefaultHttpClient();
					httpclient.getParams().setParameter("http.connection.timeout", 15000);
					httpclient.getParams().setParameter("http.socket.timeout", 15000);
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					
					int nStatusCode = httpResponse.getStatusLine().getStatusCode();
					if(nStatusCode==HttpStatus.SC_OK){
						String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
						if (mHandler != null) {
							mHandler.obtainMessage(nRespMessageID, nStatusCode, 1, strResult).sendToTarget();
						}
					} else {
						if (mHandler != null) {
							mHandler.obtainMessage(GetMsgError, nRespMessageID, nStatusCode, "error").sendToTarget();
						}								
					}
				} catch (ClientProtocolException e) {
					if (mHandler != null) {
						// An arg2 of -1 marks a protocol failure and -2 an I/O failure, so neither
						// can be mistaken for a real HTTP status in the same slot.
						mHandler.obtainMessage(GetMsgError, nRespMessageID, -1, "exception").sendToTarget();
					}
				} catch (IOException e) {
					if (mHandler != null) {
						mHandler.obtainMessage(GetMsgError, nRespMessageID, -2, "exception").sendToTarget();
					}
				}
			}
		});
		newThread.start();
	}
	
	/**
	 * Sends the pairs in the query string and strData as the body; a null or empty list leaves the
	 * URL unchanged.
	 */
	public void sendHttpPostMsg(final String strUrl, final List<BasicNameValuePair> params, final String strData,  final int nRespMessageID) {
		newThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String param = null;
					if(params!=null) {
						param = URLEncodedUtils.format(params, "UTF-8");
					}
					
					String strReqUrl = strUrl;
					// The length check matters because an empty list formats to "", which would
					// otherwise leave a bare "?" on the URL.
					if(param!=null && param.length()>0) {
						strReqUrl = strUrl+"?"+param;
					}
					
					HttpPost httpRequest = new HttpPost(strReqUrl);
					// The whole body is URL-encoded, so "a b&c" is sent as "a+b%26c", and no
					// content type is set on it.
					StringEntity se = new StringEntity(URLEncoder.encode(strData, "utf-8"));
					httpRequest.setEntity(se);
					HttpClient httpclient = new DefaultHttpClient();
					httpclient.getParams().setParameter("http.connection.timeout", 15000);
					httpclient.getParams().setParameter("http.socket.timeout", 15000);
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					
					int nStatusCode = httpResponse.getStatusLine().getStatusCode();
					if(nStatusCode==HttpStatus.SC_OK){
						String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
						if (mHandler != null) {
							mHandler.obtainMessage(nRespMessageID, nStatusCode, 1, strResult).sendToTarget();
						}
					} else {
						if (mHandler != null) {
							mHandler.obtainMessage(GetMsgError, nRespMessageID, nStatusCode, "error").sendToTarget();
						}								
					}
				} catch (ClientProtocolException e) {
					if (mHandler != null) {
						mHandler.obtainMessage(GetMsgError, nRespMessageID, -1, "exception").sendToTarget();
					}
				} catch (IOException e) {
					if (mHandler != null) {
						mHandler.obtainMessage(GetMsgError, nRespMessageID, -2, "exception").sendToTarget();
					}
				}
			}
		});
		newThread.start();
	}
	
	/**
	 * Sends strData unchanged as the POST body, with the same status and error reporting as the
	 * other POST methods.
	 */
	public void sendHttpPostMsg(final String strUrl, final String strData,  final int nRespMessageID) {
		newThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpPost httpRequest = new HttpPost(strUrl);
					StringEntity se = new StringEntity(strData);
					httpRequest.setEntity(se);
					HttpClient httpclient = new DefaultHttpClient();
					httpclient.getParams().setParameter("http.connection.timeout", 15000);
					httpclient.getParams().setParameter("http.socket.timeout", 15000);
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					
					int nStatusCode = httpResponse.getStatusLine().getStatusCode();
					if(nStatusCode==HttpStatus.SC_OK){
						String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
						if (mHandler != null) {
							mHandler.obtainMessage(nRespMessageID, nStatusCode, 1, strResult).sendToTarget();
						}
					} else {
						if (mHandler != null) {
							mHandler.obtainMessage(GetMsgError, nRespMessageID, nStatusCode, "error").sendToTarget();
						}								
					}
				} catch (ClientProtocolException e) {
					if (mHandler != null) {
						mHandler.obtainMessage(GetMsgError, nRespMessageID, -1, "exception").sendToTarget();
					}
				} catch (IOException e) {
					if (mHandler != null) {
						mHandler.obtainMessage(GetMsgError, nRespMessageID, -2, "exception").sendToTarget();
					}
				}
			}
		});
		newThread.start();
	}
	
	/**
	 * Writes the response body of downloadUrl into saveFile, replacing any earlier content, and
	 * reports progress after every chunk.
	 */
	public void downloadUpdateFile(final String downloadUrl, final File saveFile) {
		newThread = new Thread(new Runnable() {
            @Override
            public void run() {
    			int downloadProgress = 0;
    			HttpURLConnection httpConnection = null;
            	try {
                    URL url = new URL(downloadUrl);
                    httpConnection = (HttpURLConnection) url.openConnection();
                    httpConnection.setRequestProperty("User-Agent", "Android HttpClient");
                    if(downloadProgress > 0) {
                        httpConnection.setRequestProperty("RANGE", "bytes=" + downloadProgress + "-");
                    }                   
                    httpConnection.setConnectTimeout(15000);
                    httpConnection.setReadTimeout(20000);
                    
                    // getContentLength returns -1 when the server sends no length, so the total in
                    // progress messages can be -1.
                    int updateTotalSize = httpConnection.getContentLength();
                    // Only 404 is checked here; other error statuses make getInputStream throw
                    // IOException, which ends in DownError below.
                    if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            			if (mHandler != null) {
            				mHandler.obtainMessage(DownError).sendToTarget();
            			}
                        return;
                    }
                    
    				InputStream is = httpConnection.getInputStream();
    				FileOutputStream fs =new FileOutputStream(saveFile, false);
    				
    				byte[] data = new byte[1024 * 4];
    				int length = 0;
    				// Each chunk is written and then reported, with arg1 as the bytes so far and
    				// arg2 as the total. For a 10000-byte file where every read fills the
    				// 4096-byte buffer, arg1 goes 4096, 8192, 10000.
    				while ((length = is.read(data)) >0) {
    					fs.write(data, 0, length);
    					downloadProgress += length;

    					if (mHandler != null) {
    						mHandler.obtainMessage(DownProgress, downloadProgress, updateTotalSize, 0).sendToTarget();
    					}
    				}
    				fs.close();
    				is.close();
    				if (mHandler != null) {
    					// The completion message carries the URL in obj, so a caller running
    					// several downloads can tell which one finished.
    					mHandler.obtainMessage(DownComplete, downloadUrl).sendToTarget();
    				}
    				return;
    			} catch (MalformedURLException e) {
    				if (mHandler != null) {
    					mHandler.obtainMessage(DownError).sendToTarget();
    				}
    				e.printStackTrace();
    			} catch (IOException e) {
    				if (mHandler != null) {
    					mHandler.obtainMessage(DownError).sendToTarget();
    				}
    				e.printStackTrace();
    			} catch (Exception e) {
    				if (mHandler != null) {
    					mHandler.obtainMessage(DownError).sendToTarget();
    				}
    				e.printStackTrace();
    			} finally {
                    // Runs on every path, including the 404 return, so the connection is released
                    // whether the download succeeds or fails.
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                }
            }
		});
		newThread.start();
	}
}
