package com.vellevan.restclient;

/**
 * A server's answer: the HTTP status code and the body as text. Status 0 and an empty body
 * stand for a request that failed before any answer came.
 */
public class RCResponse
{
	private final int status_code;
	private final String content;

	public RCResponse(int status_code, String content)
	{
		this.status_code = status_code;
		this.content = content;
	}

	public int getStatus_code()
	{
		return status_code;
	}

	public String getContent()
	{
		return content;
	}
}
