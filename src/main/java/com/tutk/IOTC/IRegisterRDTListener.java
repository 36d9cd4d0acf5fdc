/*
 * Callbacks through which RDT work reports back. Each Camera step passes an int result code, and
 * face-list downloads report success with the list, failure, or progress.
 */
package com.tutk.IOTC;

import com.tutk.rdt.FaceInfo;

import java.util.List;

public interface IRegisterRDTListener {
	void onInitRDTResp(Camera camera, int result);
	void onCreateRDTResp(Camera camera, int result);
	void onCreateExitRDTResp(Camera camera, int result);
	void onDestroyRDTResp(Camera camera, int result);
	void onConnectIOTCError(Camera camera, int result);
	void onUploadResp(Camera camera, int result);
	void onDownloadSuccess(List<FaceInfo> faceinfos);
	void onDownloadError();
	void onDownloadProgress(int progress);
}
