/* Stand-in for Capacitor's JSArray (com.getcapacitor), which can't be had here: a JSONArray. */
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
