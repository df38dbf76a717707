/*
 * Arguments for AddUrlTask: mode picks add or update, and newUrl is read only in update mode.
 */
package com.dravetor.ptorrent;

import android.app.Activity;

public final class UrlTaskParams {
	Activity activity;
	int mode;
	String url;
	String newUrl;

	boolean autoDownload;

	public UrlTaskParams(int mode, String url, String newUrl, boolean autoDownload,
			Activity activity) {
		super();

		this.mode = mode;
		this.url = url;
		this.newUrl = newUrl;
		this.autoDownload =autoDownload;
		this.activity = activity;
	}

	/**
	 * Add-mode constructor, which leaves newUrl null.
	 */
	public UrlTaskParams(int mode, String url, boolean autoDownload,
			Activity activity) {
		super();

		this.mode = mode;
		this.url = url;
		this.autoDownload=autoDownload;
		this.activity = activity;
	}
}
