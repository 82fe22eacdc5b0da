/*
 * Performs a plain GET with HttpURLConnection's default settings and hands back the body stream.
 * getInputStream blocks on the network, so callers run it off the main thread.
 */
package com.privera.android.horque;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader
{
	/**
	 * Returns the response body of a GET on url; the caller closes it. An error status throws
	 * IOException.
	 */
	public static InputStream HttpDownload(String url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// getInputStream makes the connection itself, so unreachable hosts also surface here as
		// IOException.
		return connection.getInputStream();
	}
}
