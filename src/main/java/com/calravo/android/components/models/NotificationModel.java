/*
 * Plain holder for one notification row, filled field by field from the server's JSON; every field
 * is public and starts as null.
 */
package com.calravo.android.components.models;

/**
 * One row of "getnotifications". go_to_post holds a post_uid and go_to_profile a username; either
 * may be empty.
 */
public class NotificationModel {
	public String time_elapsed;
	public String aws_url_profile;
	public String content_name;
	public String content;
	public String go_to_profile;
	public String go_to_post;
	public String username;

	public NotificationModel() {
	}
}
