/*
 * Static helpers for URLs and images: query-string parsing, Base64-to-Bitmap decoding,
 * trailing-slash removal and a fixed locale tag.
 */
package com.ixtatix.instantphr.iphr.database;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class ImageDecoder {

	/**
	* Reads the parameters from a Query string. 
	* 
	* @param url The URL to extract the parameters from.
	*
	* @return Map<String, String> of parameters in Query string. 
	*/
		public static Map<String, String> parseQuery(URL url) throws UnsupportedEncodingException {
		   try {
		      Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		      String query = url.getQuery();
		      // Splits on & and at each pair's first =, URL-decoding both sides, so "a=1&b=x%20y"
		      // gives {a=1, b=x y} in that order. A repeated key keeps its last value, and a pair
		      // without = throws StringIndexOutOfBoundsException.
		      if(query != null && !query.isEmpty()) {
		         String[] pairs = query.split("&");
		         for (String pair : pairs) {
		            int idx = pair.indexOf("=");
		            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
		         }
		      }
		      return query_pairs;
		   } catch (UnsupportedEncodingException ex) {
		      // The Java platform must support UTF-8, so this branch does not run in practice.
		      throw sneakyThrow(ex);
		   }
		}

		/**
		* Turns the input Base64 encoded String into a Bitmap object.
		* 
		* @param input The input string which should consist of Base64 encoded chars. 
		*
		* @return Bitmap 
		*/
		public static Bitmap decodeBitmap(String input)
		{
			// BitmapFactory returns null when the bytes are not a
			// decodable image.
			byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
		}

		/**
		* Strip trailing (/) from the URL string, if any. 
		* 
		* @param url The URL to remove trailing (/)
		*
		* @return String 
		*/
		public static String stripTrailingSlash(String url) 
	{
		// Removes just one slash, so "a//" becomes "a/".
		if(url.endsWith("/"))
			url = url.substring(0, url.lastIndexOf('/')); 
		return url; 
	}

	/**
	 * Always returns "en-US", whatever locale is passed.
	 */
	public static String localeTag(Locale locale) {
		return "en-US";
	}

	// Rethrows a checked exception unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
