/*
 * Immutable, serializable description of one available update, built by the host and carried into
 * MyActivity as an intent extra. Every field is final and set once in the constructor.
 */
package cc.sylerel.framework.updateplugin;

import java.io.Serializable;

/**
 * @Description 更新APK的信息，由宿主放入启动MyActivity的intent中
 */
public class ApkInfo implements Serializable {

	private final int updateType;// 1 可更新，2 强制更新
	private final int type;// 1 应用内下载，2 浏览器打开url
	private final String url;// APK的下载地址
	private final String content;// 更新内容
	/**
	 * Expected byte count. The download service divides by it to get percentages and treats a
	 * finished file of any other length as a failure.
	 */
	private final long apkSize;// APK大小（字节）
	private final String version;// APK的版本

	public ApkInfo(int updateType, int type, String url, String content, long apkSize, String version) {
		this.updateType = updateType;
		this.type = type;
		this.url = url;
		this.content = content;
		this.apkSize = apkSize;
		this.version = version;
	}

	public int getUpdateType() {
		return updateType;
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public String getContent() {
		return content;
	}

	public long getApkSize() {
		return apkSize;
	}

	public String getVersion() {
		return version;
	}
}
