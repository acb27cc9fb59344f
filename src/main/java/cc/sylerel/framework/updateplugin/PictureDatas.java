/*
 * Holds image data as a single Base64 string constant, readable by other classes in this package.
 */
package cc.sylerel.framework.updateplugin;

/**
 * @Description 关闭按钮的图片：Base64编码的PNG（占位图，一个红色圆形）
 */
class PictureDatas {

	static final String picDatas = "iVBORw0KGgoAAAANSUhEUgAAACgAAAAoAQMAAAC2MCouAAAABlBMVEUAAADlOTVSeeIdAAAAAXRSTlMAQObYZgAAAHNJREFUeF6dzqEVgzAUheG/lwgkA1RkjMp0s47CKJEdI6IDIBFp4KbFYIn4xP/eOyfQ38DQnrO480BEgs2uunn4kmxSsFGjnXoATWZUtOEof1PnVK6ZTTuVYqoWux5lNYuqLWo2a6P/mcTXV4VqP7x/27ADsGwWMDlt0wgAAAAASUVORK5CYII=";
}
