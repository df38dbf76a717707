package com.dravetor.ptorrent;

import android.app.Activity;

/**
 * Bundles the inputs AddUrlTask needs into a single varargs element.
 */
public final class UrlTaskParams {
	Activity activity;
	int mode;
	String url;
	String name;

	boolean start;

	public UrlTaskParams(int mode, String url, String edittedUrl, boolean start,
			Activity activity) {
		super();

		this.mode = mode;
		this.url = url;
		// Holds the new URL when updating; it stays null with the shorter constructor, which is
		// only used for adds.
		name = edittedUrl;
		this.start =start;
		this.activity = activity;
	}

	public UrlTaskParams(int mode, String url, boolean start,
			Activity activity) {
		super();

		this.mode = mode;
		this.url = url;
		this.start=start;
		this.activity = activity;
	}
}
