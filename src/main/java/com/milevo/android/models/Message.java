/*
 * Holds one message's fields, which DataObject's reflective merge fills through the setters. The
 * class sends a message or lists the inbox over the shared RestClient. save stages an optional
 * file before the POST; getMessages and seen send GETs with the session headers. Results reach the
 * screens only as broadcasts: save success or failure, and a list for the inbox. The fetch hooks
 * have empty bodies, so fetch results are not reported.
 */
package com.milevo.android.models;

import android.content.Intent;
import android.util.Log;

import com.vellevan.restclient.RCAttachement;
import com.vellevan.restclient.RCResponse;
import com.vellevan.restclient.RestClient;
import com.vellevan.restclient.RestResponseListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * A private message to one recipient. Like Post, every request reports its result by
 * broadcasting an intent scoped to this app's package.
 */
public class Message extends DataObject {
	/**
	 * Action strings the screens listen for; the list intent carries its Messages under the extra
	 * "message_list".
	 */
	public static final String LIST_SUCCESSFUL = "com.milevo.message.list.successful";
	public static final String SAVE_SUCCESSFUL = "com.milevo.message.save.successful";
	public static final String SAVE_FAILED = "com.milevo.message.save.failed";

	private String user_id;
	private String username;
	/**
	 * Starts as "" so toMap, which skips only null fields, always posts user_image, even before
	 * any server answer.
	 */
	private String user_image = "";
	/**
	 * There is no getter, but toMap reads the field directly, so a recipient that has been set
	 * goes into the POST.
	 */
	private String recipient;
	private String text;
	private String type;
	private String duration;
	private String file;
	private String created;
	/**
	 * transient keeps the upload bytes out of the intent extras that carry a Message.
	 */
	private transient RCAttachement file_data;

	public Message() {

	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUser_image() {
		return user_image;
	}

	public void setUser_image(String user_image) {
		this.user_image = user_image;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setFile_data(String name, byte[] data) {
		this.file_data = new RCAttachement(name, data);
	}

	/**
	 * Parsed from the server's "created" time; now when it is missing.
	 */
	public Date getCreated() {
		try {
			// parseDate chooses the format by length: more than 10 characters is read as a UTC
			// timestamp, 10 or fewer as a local date. A null created throws inside and the method
			// returns the current time.
			return parseDate(created);
		} catch (Exception e) {
			return new Date();
		}
	}

	public void setCreated(String created) {
		this.created = created;
	}

	@Override
	public String getURL() {
		return "/api/v2/messages/";
	}

	/**
	 * Sends a new message, with its file when one is set.
	 */
	@Override
	public void save() {
		// An empty map is still set when no file is attached; RestClient then sees no files and
		// sends a form-encoded body.
		HashMap<String, RCAttachement> attachements = new HashMap<String, RCAttachement>();
		if (file_data != null) {
			attachements.put("file", file_data);
		}
		// Must come right before super.save, because the client takes the attachments on its next
		// request and clears them.
		RestClient.sharedClient().setAttachements(attachements);
		super.save();
	}

	@Override
	protected void saveSuccessful() {
		broadcast(new Intent(SAVE_SUCCESSFUL));
	}

	@Override
	protected void saveFailed() {
		broadcast(new Intent(SAVE_FAILED));
	}

	@Override
	protected void fetchSuccessful() {

	}

	@Override
	protected void fetchFailed() {

	}

	private static void broadcast(Intent i) {
		// Setting the package keeps the intent from reaching other apps.
		i.setPackage(Session.currentSession().getContext().getPackageName());
		Session.currentSession().getContext().sendBroadcast(i);
	}

	/**
	 * The session user's inbox, broadcast as "message_list".
	 */
	public static void getMessages() {
		// A throwaway Message supplies the URL and the class for fromJson; a JSON array answer
		// becomes new Message objects.
		final Message message = new Message();
		RestClient client = RestClient.sharedClient();
		client.setHeaders(sessionHeaders());
		client.get(message.getURL(), new HashMap<String, String>(), new RestResponseListener() {
			public void processResponse(RCResponse response) {
				Log.e("****MESSAGES", "Status Code: " + response.getStatus_code());
				// Non-200 answers send nothing, so listeners get no failure notice.
				if (response.getStatus_code() == 200) {
					Intent i = new Intent(LIST_SUCCESSFUL);
					i.putExtra("message_list", message.fromJson(response.getContent()));
					broadcast(i);
				}
			}
		});
	}

	/**
	 * Tells the server that the recipient has seen this message.
	 */
	public void seen() {
		final Message message = this;
		RestClient client = RestClient.sharedClient();
		client.setHeaders(sessionHeaders());
		// Builds /api/v2/messages/{id}/seen/ by concatenation, relying on the trailing slash of
		// getURL().
		client.get(getURL() + id + "/seen/", new HashMap<String, String>(), new RestResponseListener() {
			public void processResponse(RCResponse response) {
				Log.e("****MESSAGE SEEN", "Status Code: " + response.getStatus_code());
				if (response.getStatus_code() == 200) {
					// The answer is merged into this same object.
					message.fromJson(response.getContent());
				}
			}
		});
	}
}
