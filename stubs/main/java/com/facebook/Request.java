/*
 * Stand-in for the Facebook Android SDK 3.x, which is served only as an Android archive and whose
 * sign-in and Graph calls need Facebook's servers. Only the members this app calls exist. Sign-in
 * opens a session at once for a stand-in user; Graph requests are answered by GraphStore, a small
 * in-memory stand-in of the Graph calls the app makes.
 */
package com.facebook;

import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session mSession;
	private final String mGraphPath;
	private final HttpMethod mMethod;
	private final Callback mCallback;
	private Bundle mParameters;

	public Request(Session session, String graphPath) {
		this(session, graphPath, null, HttpMethod.GET, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters != null ? parameters : new Bundle();
		mMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		mCallback = callback;
	}

	/**
	 * The uploaded photo's "source" is the file's link.
	 */
	public static Request newUploadPhotoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
		if (!file.exists())
			throw new FileNotFoundException(file.getPath());
		Bundle parameters = new Bundle();
		parameters.putString("source", file.toURI().toString());
		return new Request(session, "me/photos", parameters, HttpMethod.POST, callback);
	}

	public static RequestAsyncTask executeBatchAsync(Request... requests) {
		RequestAsyncTask task = new RequestAsyncTask(requests);
		task.execute();
		return task;
	}

	public Bundle getParameters() {
		return mParameters;
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	public Response executeAndWait() {
		return GraphStore.answer(mSession, mGraphPath, mParameters, mMethod);
	}

	Callback getCallback() {
		return mCallback;
	}
}
