/*
 * Photo callbacks for cancel or a chosen Base64 image, tagged by pid.
 */
package com.rentevik.furniture;

// 拍照、选图回调；photo为图片的base64
public interface IGetPhotoViewDelegate {
	void myGetPhotoViewCancel(int pid);
	void myGetPhotoViewSelected(int pid, String photo);
}
