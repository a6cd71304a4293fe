/*
 * Immutable holder of one status page reading, which HtmlFetchTask fills and the track info dialog
 * shows.
 */
package com.soltevo.aghany_husa;

/**
 * A live stream's server status, as its status page gives it (see HtmlFetchTask). empty() is the
 * one "no status" value, and callers compare it by reference.
 */
final class StreamInfo {

	/**
	 * All zero with an empty title, so it reads as offline; a parsed page with the same values is
	 * still a different object and does not count as empty().
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 1 while the server is up with a source (online), 0 without one (offline). */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String streamTitle;

	/** The arguments come in the status page's order. */
	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	static StreamInfo empty() {
		return EMPTY;
	}

	/** The title the server is playing now; "" when it names none, never null. */
	String getStreamTitle() {
		return streamTitle;
	}
}
