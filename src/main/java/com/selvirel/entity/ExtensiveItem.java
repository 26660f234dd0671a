/*
 * Holds one list item: id, title, image address, a read flag and a position. position starts at 0.
 * No member here assigns the private read field, so isRead returns false for every instance,
 * subclasses included.
 */
package com.selvirel.entity;

public class ExtensiveItem {
	private String id;
	private String title;
	
	private String imageUrl;
	private boolean read;
	private int position = 0;
	
	public String getId() {
		return id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public int getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public boolean isRead() {
		return read;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPosition(int position) {
		this.position = position;
	}	

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
