/*
 * Declares callbacks for a downloaded data length and for media playback progress, both as an int.
 */
package com.dormezo.media;

/*
* 下载进度监听器，创建该接口主要用于下载管理器在下载的过程中将下载的状态的变化通知到调用者
*
*/
public interface DownloadProgressListener {
	public void onDownloadSize(int size);// 实时获知文件已经下载的数据长度
	public void mediaProgress(int progress);//播放进度的监听
}
