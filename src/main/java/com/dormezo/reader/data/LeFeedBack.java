/*
 * One feedback message from the user, as the feedback screen fills it in.
 */
package com.dormezo.reader.data;

/**
 * Plain holder of the form's fields, each read and written through its own accessors. qq has a
 * getter but no setter, so on a new object it reads null; the other String fields also start null.
 */
public class LeFeedBack {
	private int userId;
	private String name;
	private String mobile;
	private String qq;
	private String email;
	private String content;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getQq() {
		return qq;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
