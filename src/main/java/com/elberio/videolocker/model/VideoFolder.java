/*
 * Serializable named group of video items, with the folder name and item list as plain get/set
 * properties.
 */
package com.elberio.videolocker.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VideoFolder implements Serializable {

	private String folderName;
	/**
	 * Starts as an empty list, and the getter hands back this live list rather than a copy.
	 */
	private List<VideoItem> videos = new ArrayList<VideoItem>();

	public List<VideoItem> getVideos() {
		return videos;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public void setVideos(List<VideoItem> videos) {
		this.videos = videos;
	}

	public String getFolderName() {
		return folderName;
	}

}
