package com.nornero.refonte.bouteillealamer.webseervices.giphy;

import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Gif au hasard sur un theme via l'API "random" de Giphy. L'url de base et la cle viennent des
 * proprietes balm.giphyUrl et balm.giphyKey.
 */
public class GiphyRandomSearch {

	// appel asynchrone : la reponse arrive dans callback
	public static void getGiphy(String searchText, Callback callback) {
		// HttpUrl.parse returns null for a malformed base, so balm.giphyUrl must parse and end
		// with a slash.
		HttpUrl url = HttpUrl.parse(System.getProperty("balm.giphyUrl", "https://api.giphy.com/") + "v1/gifs/random").newBuilder()
				.addQueryParameter("api_key", System.getProperty("balm.giphyKey", ""))
				.addQueryParameter("tag", searchText)
				.addQueryParameter("rating", "g")
				.build();
		Request request = new Request.Builder().url(url).build();
		// Shares BaseWS.client; OkHttp runs the callback on its own thread, not the UI thread.
		BaseWS.client.newCall(request).enqueue(callback);
	}

	// data.images.original.url, sans la query string pour finir en .gif
	public static GiphyGifData getGif(String jsonBody) throws JSONException {
		String url = new JSONObject(jsonBody).getJSONObject("data").getJSONObject("images")
				.getJSONObject("original").getString("url");
		// e.g. a.gif?cid=x gives a.gif; a url without ? is kept whole.
		return new GiphyGifData(url.split("\\?")[0]);
	}
}
