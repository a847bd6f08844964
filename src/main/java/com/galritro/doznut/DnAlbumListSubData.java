/*
 * Holds the three cells of one grid row, each with a name, file path and file id. The adapter
 * treats a null or empty path as an empty cell and keys its selection and badge maps by the file
 * id.
 */
package com.galritro.doznut;

public class DnAlbumListSubData {
	/**
	 * The left path and id fields start with a capital letter, unlike the others; their getters
	 * and setters read and write them like the rest.
	 */
	private String leftImageName = null;
	private String LeftImageFilePath = null;
	private String LeftImageFileId = null;
	private String centerImageName = null;
	private String centerImageFilePath = null;
	private String centerImageFileId = null;
	private String rightImageName = null;
	private String rightImageFilePath = null;
	private String rightImageFileId = null;

	public String getLeftImageName() {
		return leftImageName;
	}

	public void setLeftImageName(String leftImageName) {
		this.leftImageName = leftImageName;
	}

	public String getLeftImageFilePath() {
		return LeftImageFilePath;
	}

	public void setLeftImageFilePath(String leftImageFilePath) {
		LeftImageFilePath = leftImageFilePath;
	}

	public String getLeftImageFileId() {
		return LeftImageFileId;
	}

	public void setLeftImageFileId(String leftImageFileId) {
		LeftImageFileId = leftImageFileId;
	}

	public String getCenterImageName() {
		return centerImageName;
	}

	public void setCenterImageName(String centerImageName) {
		this.centerImageName = centerImageName;
	}

	public String getCenterImageFilePath() {
		return centerImageFilePath;
	}

	public void setCenterImageFilePath(String centerImageFilePath) {
		this.centerImageFilePath = centerImageFilePath;
	}

	public String getCenterImageFileId() {
		return centerImageFileId;
	}

	public void setCenterImageFileId(String centerImageFileId) {
		this.centerImageFileId = centerImageFileId;
	}

	public String getRightImageName() {
		return rightImageName;
	}

	public void setRightImageName(String rightImageName) {
		this.rightImageName = rightImageName;
	}

	public String getRightImageFilePath() {
		return rightImageFilePath;
	}

	public void setRightImageFilePath(String rightImageFilePath) {
		this.rightImageFilePath = rightImageFilePath;
	}

	public String getRightImageFileId() {
		return rightImageFileId;
	}

	public void setRightImageFileId(String rightImageFileId) {
		this.rightImageFileId = rightImageFileId;
	}
}
