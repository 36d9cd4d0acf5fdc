/*
 * Plain data holder for one face entry: two integer ids, a picture size, a picture name and a
 * checked flag. Each field has a getter and a setter, and none of the setters checks its value.
 */
package com.tutk.rdt;

public class FaceInfo{
	
	private int familarId;
	private int faceId;
	private int filePicSize;
	private String facePicName;
	private boolean isChecked;
	

	public int getFamilarId() {
		return familarId;
	}
	public void setFamilarId(int familarId) {
		this.familarId = familarId;
	}
	public int getFaceId() {
		return faceId;
	}
	public void setFaceId(int faceId) {
		this.faceId = faceId;
	}
	public int getFilePicSize() {
		return filePicSize;
	}
	public void setFilePicSize(int filePicSize) {
		this.filePicSize = filePicSize;
	}
	public String getFacePicName() {
		return facePicName;
	}
	public void setFacePicName(String facePicName) {
		this.facePicName = facePicName;
	}
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
}
