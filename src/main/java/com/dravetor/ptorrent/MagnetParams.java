package com.dravetor.ptorrent;

/**
 * Arguments for MagnetTask; a non-null displayName switches which add method gets called.
 */
public final class MagnetParams {
	String uri;
	boolean refresh;

	String displayName = null;
	boolean complete;

	public MagnetParams(String uri, boolean refresh, String displayName) {
		super();

		this.uri = uri;
		this.refresh = refresh;
		// The named constructor always sets complete to false.
		complete = false;
		this.displayName = displayName;
	}

	public MagnetParams(String uri, boolean refresh, boolean complete) {
		super();

		this.uri = uri;
		this.refresh = refresh;
		this.complete = complete;
	}
}
