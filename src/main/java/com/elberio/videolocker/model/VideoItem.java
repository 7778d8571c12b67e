/*
 * Serializable record for one video: name, duration, size and date added held as strings, plus
 * file path, thumbnail reference and a locked flag.
 */
package com.elberio.videolocker.model;

import java.io.Serializable;

public class VideoItem implements Serializable {

	private String name;
	private String duration;
	private String size;
	private String dateAdded;
	private String path;
	private String thumbnail;
	/**
	 * Defaults to false; read through isLocked and written through setLocked.
	 */
	private boolean locked;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(String dateAdded) {
		this.dateAdded = dateAdded;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public boolean isLocked() {
		return locked;
	}
}
