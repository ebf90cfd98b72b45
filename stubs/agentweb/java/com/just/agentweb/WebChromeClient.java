/*
 * A small stand-in for the AgentWeb library (com.just.agentweb), which no registry reachable here
 * serves. The app's chrome client: a plain android.webkit.WebChromeClient.
 */
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}
