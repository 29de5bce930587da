/*
 * Fetches remote content over HTTP: static helpers read a URL as text, bytes or a saved file
 * through URL.openStream, probe existence with a HEAD request, or run a GET on the calling thread.
 * The asynchronous variants hand a request to one of two AsyncTask inner classes, whose
 * onPostExecute passes the outcome to a Callback on the UI thread. Failures are swallowed
 * throughout and show up as null or false results. The text, byte and file helpers report attempts
 * to AnalyticsMaster.trackServerDownload with a success flag, unless an exception cuts the step
 * off before the tracking call.
 */
package com.bridevan.wallpaper.mainlib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpMaster  {

    private final String html = "";
    private final Handler mHandler;

    public HttpMaster(Handler h) {
        mHandler = h;
    }
    
    
    static private final Runnable showUpdate = new Runnable() {
		public void run() {
		}
    };

	/**
	 * Used by the static methods below to get an enclosing instance for the non-static task
	 * classes; mHandler is then null.
	 */
	public HttpMaster() {
        mHandler = null;
	}

	
	/**
	 * Returns null when the download fails or when the text contains the marker "<b>Warning</b>:"
	 * at any position, not only at the start.
	 */
	public static String downloadGetTextWarningCheck(final Context act, final String urlLink) {
		// if the server fails it creates sometimes a warning with a fixed text in the beginning to the requester.
		final String t = downloadGetText(act,urlLink);
		return ((t!=null&&t.contains("<b>Warning</b>:")==false)?t:null);
	}
	
	/**
	 * Any exception, such as a malformed URL or a read failure, is swallowed and yields null;
	 * doDownloadGetText then stops before its tracking call, so nothing is tracked.
	 */
	public static String downloadGetText(final Context act, final String urlLink) {
	    String result = null;
	    try {
	    	result = doDownloadGetText(act, urlLink);
	    } catch (Exception e) {} // just ignore it.
	    return result;
	}

	/**
	 * Reads the whole stream into memory; doTrack becomes true only when getByteArray returns
	 * without an IOException. The tracking call sits after the finally block, so failed attempts
	 * are reported too, and the stream is closed whether or not reading succeeded.
	 */
	public static byte[] downloadGetBytes(final Context act, final String urlLink) {
	    byte[] result = null;
	    boolean doTrack = false;
	    InputStream stream = null;
	    try {
	        URL url = new URL(urlLink);
	        stream = url.openStream();
	        result = FileMaster.getByteArray(act, stream);
	        doTrack = true;
	    }catch (IOException e) {
	    } finally {
	        if (stream != null) {
	            try {
	                stream.close();
	            } catch (IOException e) {}
	        }
	    }
	    AnalyticsMaster.trackServerDownload(urlLink,doTrack);
	    return result;
	}

	/**
	 * Returns false on any exception from opening the URL or saving the file.
	 */
	public static boolean downloadSaveFile(final Context act, final String inputUrlLink, final String convertFileName) {
	    boolean result = false;
	    try {
	    	result = doDownloadSaveFile(act, inputUrlLink, convertFileName);
	    } catch (Exception e) {} // just ignore it.
	    return result;
	}	
	
	/**
	 * The boolean from FileMaster.saveFile is both the tracked success flag and the result;
	 * tracking happens only if opening and saving do not throw.
	 */
	private static boolean doDownloadSaveFile(final Context act, final String inputUrlLink, final String convertFileName) throws IOException {
        URL url = new URL(inputUrlLink);
        final InputStream stream = url.openStream();
        final boolean doTrack = FileMaster.saveFile(act, stream, convertFileName);
        stream.close();
	    AnalyticsMaster.trackServerDownload(inputUrlLink,doTrack);
	    return doTrack;
	}
		
	/**
	 * A non-null text counts as a successful download for tracking.
	 */
	private static String doDownloadGetText(final Context act, final String urlLink) throws IOException {
	    String result = null;
        URL url = new URL(urlLink);
        InputStream stream = url.openStream();
        result = FileMaster.loadText(act, stream);
        stream.close();
	    AnalyticsMaster.trackServerDownload(urlLink,(result!=null));	    
	    return result;
	}

	/**
	 * Sends a HEAD request without following redirects, so only a direct 200 reply counts; a 301,
	 * a 404 or any exception gives false. setFollowRedirects is static and changes the default for
	 * every HttpURLConnection created afterwards in the process, not just this one.
	 */
	static public boolean exists(final String URLName){
		try {
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con =
					(HttpURLConnection) new URL(URLName).openConnection();
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod("HEAD");
			return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
		}
		catch (Exception e) {
			return false;
		}
	}

    /**
     * Blocking GET on the calling thread; returns null on a protocol or IO error or a status other
     * than 200.
     */
    static public String sendHTTPGETRequest(URI link) {
        String resultString = null;

        HttpClient httpclient = new DefaultHttpClient();

        // Prepare a request object
        HttpGet httpget = new HttpGet(link);
        // Execute the request
        HttpResponse response = null;
        try {
            response= httpclient.execute(httpget);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        StatusLine statusLine = null;
        if (response != null) statusLine = response.getStatusLine();

        // A 200 reply without an entity throws NullPointerException at writeTo, which is caught,
        // so the method returns an empty string rather than null. toString decodes the body with
        // the platform default charset.
        if (statusLine!=null && statusLine.getStatusCode()==200)  { // ok !
            // Get hold of the response entity (may be null)
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                response.getEntity().writeTo(out);
                out.close();
            } catch (IllegalStateException e) {
            } catch (IOException e) {
            } catch (NullPointerException e) {
            }
            resultString = out.toString();
        }
        return resultString;
    }

	/**
	 * Resolves the "Location" header of a short URL; the callback gets null if none is found.
	 */
	static public void getLongUriFromShortUri(final String strShortUrl, final Callback callback) {
		// Wraps the caller's Callback so it receives the resolved URL as a String instead of the
		// raw HttpResponse.
		final Callback directCallback = new Callback() {
			
			@Override
			public void call(HttpResponse response) {
				String result = null;
				
				StatusLine statusLine = (response != null) ? response.getStatusLine() : null;
				// The short link answers with a redirect (3xx), which RequestResponseTask does not
				// follow.
				if (statusLine != null && statusLine.getStatusCode() / 100 == 3) {

					String newURL = null;
					Header[] headers = response.getAllHeaders();
					for (int i = 0; i < headers.length; i++) {
						Header h = headers[i];
						// Only the "Location" header is read. The first non-empty value wins.
						if (!h.getName().equalsIgnoreCase("Location")) continue;
						String location = h.getValue();
						if (location==null) continue;
						if (location.length() > 0) {
							newURL = location;
							break;
						}
					}
					if (newURL != null) {
						result = newURL;
					}
				}
				// Runs on the UI thread, from RequestResponseTask.onPostExecute.
				callback.call(result);
			}
		};
		final RequestResponseTask u = (new HttpMaster()).new RequestResponseTask(directCallback);
		u.execute(strShortUrl);
	}

    /**
     * The callback receives the body for a 200 reply and null otherwise, through both Callback
     * forms called by RequestHTTPExecuteTask.
     */
    static public void sendHTTPGETRequest(String link, Callback resultCallback) {
        HttpGet httpget = new HttpGet(link);
        final RequestHTTPExecuteTask u = (new HttpMaster()).new RequestHTTPExecuteTask(resultCallback);
        u.execute(httpget);
    }

    static public void getLongUrlIsgd(String in_linkShort, final Callback callback) {
        final String urlQueryString="http://is.gd/forward.php?format=simple"+"&shorturl="+ in_linkShort;
        sendHTTPGETRequest(urlQueryString, new Callback() {
            @Override
            public void call(String longCreateResult) {
                String linkLong = null;
                // A null body (non-200 reply or failure) or one containing "Error:" gives null to
                // the callback; any other reply is passed on unchanged as the long URL.
                if (longCreateResult!=null && longCreateResult.contains("Error:")==false) {
                    linkLong=longCreateResult;
                }
                callback.call(linkLong);
            }
        });
    }

    /**
     * Uploads the file as one multipart part named "file" with type application/octet-stream; the
     * POST runs on a RequestHTTPExecuteTask, which executes it with its own DefaultHttpClient, and
     * the callback gets the body for 200 or null.
     */
    public static void postFile(File imagefile, String targetURL, final Callback callback) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(targetURL);
        MultipartEntity reqEntity = new MultipartEntity();
        reqEntity.addPart("file", new FileBody(imagefile, "application/octet-stream"));
        httpPost.setEntity(reqEntity);
        final RequestHTTPExecuteTask u = (new HttpMaster()).new RequestHTTPExecuteTask(callback);
        u.execute(httpPost);
    }

	/**
	 * Runs a GET in the background and hands the raw HttpResponse, whatever its status, to the
	 * callback; the response is null when execution throws.
	 */
	private class RequestResponseTask extends AsyncTask<String, String, HttpResponse> {
		private Callback mCallback=null;
		public  RequestResponseTask(Callback theCallback) {
			mCallback=theCallback;
		}
        @Override
        protected HttpResponse doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = null;
            try {
            	HttpGet httpGet = new HttpGet(uri[0]);
            	// The redirect itself is the answer, so it is not followed.
            	HttpClientParams.setRedirecting(httpGet.getParams(), false);
            	response = httpclient.execute(httpGet);
            } catch (ClientProtocolException e) {
            } catch (IOException e) {

            }
            return response;
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.onPostExecute(response);            
            if (mCallback!=null) {
            	mCallback.call(response);
            }
        }
    }
    
    
    
    /**
     * Executes any prepared HttpGet or HttpPost in the background and reduces the reply to a pair
     * of strings, the body and the status code.
     */
    private class RequestHTTPExecuteTask extends AsyncTask<HttpRequestBase, String, String[]> {
        private Callback mCallback=null;
        public  RequestHTTPExecuteTask(Callback theCallback) {
            mCallback=theCallback;
        }
        @Override
        protected String[] doInBackground(HttpRequestBase... request) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = null;
            StatusLine statusLine = null;
            String responseString = null;
            // Stays -1 when execute throws before a status line exists, which lets a callback tell
            // a network failure from an HTTP error.
            int statusCode = -1;
            try {
                response = httpclient.execute(request[0]);
                if (response != null) statusLine = response.getStatusLine();
                // The assignment inside the condition records the status code for every reply that
                // has a status line, not only for 200.
                if (statusLine != null && (statusCode = statusLine.getStatusCode()) == 200) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                } else if (statusLine != null) {
                    // In debug mode the error body is read and logged; the caller still gets null
                    // as the body.
                    if (AppBasicData.sAppData.doDebug()) { // get more info
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        response.getEntity().writeTo(out);
                        out.close();
                        String errorString = out.toString();
                        StaticUtil.Log("HTTP error: "+errorString);
                    }
                    responseString=null;
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {

            }
            // A 200 gives {body, "200"}, a 404 gives {null, "404"}, and an IOException before any
            // reply gives {null, "-1"}.
            return new String[]{responseString,Integer.toString(statusCode)};
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            // Both Callback forms are called in turn, so an implementation overrides whichever one
            // it needs.
            if (mCallback!=null && result!=null) {
                mCallback.call(result[0]);
                mCallback.call(result[0],result[1]);
            }
        }
    }


}
