/*
 * Receives the OAID string found by OaidProxyHandler, or an empty string when none was found.
 */
package com.bririvan.sdk.oaid;

public interface OaidCallback {
	void onIdReceived(String oaid);
}
