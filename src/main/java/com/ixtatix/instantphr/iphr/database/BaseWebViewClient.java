/*
 * WebViewClient whose SSL-error callback only hands off to the platform default, which cancels the
 * page load on any certificate error.
 */
package com.ixtatix.instantphr.iphr.database;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BaseWebViewClient extends WebViewClient {

 public void onReceivedSslError(WebView view, SslErrorHandler handler,
   SslError error) {

  super.onReceivedSslError (view, handler, error);

 }

}
