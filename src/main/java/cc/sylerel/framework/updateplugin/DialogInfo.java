package cc.sylerel.framework.updateplugin;

/**
 * @Description dialog信息类，保存可复用的dialog view
 */
class DialogInfo {

	/**
	 * Null until it is set, so callers must check it before reusing the view.
	 */
	private CustomDialogView customDialogView;

	public CustomDialogView getCustomDialogView() {
		return customDialogView;
	}

	public void setCustomDialogView(CustomDialogView customDialogView) {
		this.customDialogView = customDialogView;
	}
}
