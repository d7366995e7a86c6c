/*
 * Abstract URL source whose toString returns the url() string.
 */
package com.brinerex.sms_free.request;

public abstract class MakeURL {
	public abstract String url();

	public String toString() {
		return url();
	}
}
