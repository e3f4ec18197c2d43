/*
 * Callback contract whose one method is handed an RCResponse for handling.
 */
package com.vellevan.restclient;

public interface RestResponseListener
{
	public void processResponse(RCResponse response);
}
