package com.nornero.refonte.bouteillealamer.webseervices.giphy;

/**
 * Un gif trouve sur Giphy : son url directe (.gif).
 */
public class GiphyGifData {

	private String url;

	/**
	 * Stored as given; getGif strips the query string before building one.
	 */
	public GiphyGifData(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
