/*
 * A small stand-in for the AgentWeb library (com.just.agentweb), which no registry reachable here
 * serves. The app's page client: a plain android.webkit.WebViewClient.
 */
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
