/*
 * Holds the shared file that each download is written to and installed from.
 */
package cc.sylerel.framework.updateplugin;

import java.io.File;

/**
 * @Description 常量
 */
class Constant {

	static File TEMP_FILE;// 下载的临时文件，BaseActivity.onCreate中设置
}
