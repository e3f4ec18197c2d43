package com.vellevan.restclient;

import java.io.Serializable;

/**
 * A file sent with a request as one part of a multipart body: its file name and its bytes.
 */
public class RCAttachement implements Serializable
{
	private final String name;
	private final byte[] data;

	public RCAttachement(String name, byte[] data)
	{
		this.name = name;
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public byte[] getData()
	{
		return data;
	}
}
