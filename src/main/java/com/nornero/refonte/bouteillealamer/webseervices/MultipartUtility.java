/*
 * Builds and sends a multipart/form-data POST over HttpURLConnection. The constructor opens the
 * connection and its output stream at once, so fields and files are streamed as they are added.
 * finish2 must come last: it writes the closing boundary, sends the request and reads the reply.
 * The text writer and the raw output stream write to the same stream, so each step flushes the
 * writer before raw bytes follow.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Requete POST multipart/form-data : champs texte (non encodes) et fichiers, puis lecture de la
 * reponse avec finish2().
 */
public class MultipartUtility {

	private static final String FIN_LIGNE = "\r\n";
	private final String boundary;
	private final String charset;
	private HttpURLConnection httpConn;
	private OutputStream outputStream;
	private PrintWriter writer;

	public MultipartUtility(String requestURL, String charset) throws IOException {
		this.charset = charset;
		// A time-based boundary; the same string opens each part and, with "--" appended, closes
		// the body.
		boundary = "----BALM" + System.currentTimeMillis();
		httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		outputStream = httpConn.getOutputStream();
		// autoflush only acts on println, printf and format, not append, hence the explicit flush
		// calls below.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
	}

	public void addFormField(String name, String value) {
		writer.append("--" + boundary).append(FIN_LIGNE);
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(FIN_LIGNE);
		writer.append("Content-Type: text/plain; charset=" + charset).append(FIN_LIGNE);
		writer.append(FIN_LIGNE);
		writer.append(value).append(FIN_LIGNE);
		writer.flush();
	}

	public void addFilePart(String fieldName, File file) throws IOException {
		String fileName = file.getName();
		writer.append("--" + boundary).append(FIN_LIGNE);
		writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(FIN_LIGNE);
		writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(FIN_LIGNE);
		writer.append(FIN_LIGNE);
		// Headers must reach the stream before the file bytes, which go straight to outputStream
		// and bypass the writer.
		writer.flush();

		FileInputStream inputStream = new FileInputStream(file);
		byte[] buffer = new byte[4096];
		int lus;
		while ((lus = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, lus);
		}
		outputStream.flush();
		inputStream.close();

		// CRLF ends the file part before the next boundary.
		writer.append(FIN_LIGNE);
		writer.flush();
	}

	/**
	 * Termine le corps, envoie la requete et renvoie le corps de la reponse si HTTP 200, sinon null.
	 */
	public String finish2() throws IOException {
		writer.append("--" + boundary + "--").append(FIN_LIGNE);
		// Closing the writer also closes outputStream, which ends the request body.
		writer.close();

		try {
			// Any status other than 200, e.g. 500 or 302, returns null without reading the body;
			// disconnect still runs in finally.
			if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStreamReader reader = new InputStreamReader(httpConn.getInputStream(), charset);
			StringBuilder reponse = new StringBuilder();
			char[] buffer = new char[4096];
			int lus;
			while ((lus = reader.read(buffer)) != -1) {
				reponse.append(buffer, 0, lus);
			}
			reader.close();
			return reponse.toString();
		} finally {
			httpConn.disconnect();
		}
	}
}
