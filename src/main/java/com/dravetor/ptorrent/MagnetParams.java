package com.dravetor.ptorrent;

/**
 * Arguments for MagnetTask; a non-null saveDir switches which add method gets called.
 */
public final class MagnetParams {
	String uri;
	boolean sequential;

	String saveDir = null;
	boolean complete;

	public MagnetParams(String uri, boolean sequential, String saveDir) {
		super();

		this.uri = uri;
		this.sequential = sequential;
		// The named constructor always sets complete to false.
		complete = false;
		this.saveDir = saveDir;
	}

	public MagnetParams(String uri, boolean sequential, boolean complete) {
		super();

		this.uri = uri;
		this.sequential = sequential;
		this.complete = complete;
	}
}
