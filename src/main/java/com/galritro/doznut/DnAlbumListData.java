package com.galritro.doznut;

/**
 * One album (image folder) in the album list: its name, the id of one of its images, the folder
 * path, that image's file path and the number of images.
 */
public class DnAlbumListData {
	private String title = null;
	private Long thumbnailUri = null;
	private String path = null;
	private String filePath = null;
	private Long listFileCnt = null;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setThumbnailUri(Long thumbnailUri) {
		this.thumbnailUri = thumbnailUri;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Long getListFileCnt() {
		return listFileCnt;
	}

	public void setListFileCnt(Long listFileCnt) {
		this.listFileCnt = listFileCnt;
	}
}
