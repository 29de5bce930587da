/*
 * Base for callbacks: every overload is a no-op, so subclasses override only what they use.
 */
package com.bridevan.wallpaper.mainlib;

import org.apache.http.HttpResponse;

public abstract class Callback {
	public void call() {};
	public void call(boolean success) {};
	public void call(String data) {};
	public void call(String data, String data2) {};
	public void call(HttpResponse response) {};
}
