/*
 * Builds the update dialog's layout in code. A black vertical LinearLayout holds a row with a
 * single-line title and a close icon, then scrollable content text, a size line and a
 * DownloadProgressButton. init creates every child once, at construction. The getters hand them to
 * DialogManager and BaseActivity, which fill in text and attach click handling. Sizes are given in
 * dp and converted for the current display, and the content's line limit is picked from the screen
 * shape when the view is built.
 */
package cc.sylerel.framework.updateplugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;

/**
 * 
 * @Description 自定义更新dialog的view
 */
public class CustomDialogView extends LinearLayout implements Serializable {

	/**
	 * These are the two values getOrientations returns.
	 */
	int ORIENTATION_VERTICAL = 1;// 竖屏标志
	int ORIENTATION_HORIZONTAL = 2;// 横屏标志
	private ImageView mCloseView;// 关闭的按钮
	private TextView mTitleView;// 标题
	private TextView mContentView;// 更新内容
	private DownloadProgressButton mDownloadButton;// 更新的按钮
	private TextView mSizeView;// 更新大小
	private Activity mActivity;

	public CustomDialogView(Context context, Activity activity) {
		super(context);
		mActivity = activity;
		init();
	}

	/**
	 * @Description 初始化控件
	 */
	private void init() {
		// Clears any existing children first, so init always leaves exactly this layout.
		removeAllViews();

		int parentPadding = dp2px(15);
		setPadding(parentPadding, parentPadding, parentPadding, parentPadding);
		ViewGroup.LayoutParams parentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(parentParams);
		setBackgroundColor(Color.parseColor("#000000"));
		setOrientation(LinearLayout.VERTICAL);// 方向为竖向

		// 添加子布局 标题 关闭
		LinearLayout subLayout = new LinearLayout(getContext());
		ViewGroup.LayoutParams subParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		subLayout.setLayoutParams(subParams);
		subLayout.setOrientation(LinearLayout.HORIZONTAL);// 方向为横向
		// 标题
		mTitleView = new TextView(getContext());
		mTitleView.setTextSize(20);
		mTitleView.setTextColor(Color.parseColor("#FFFFFF"));
		mTitleView.setText("\u93c4\ue21a\u60c1\u9357\u56e9\u9a87\u9352\u7248\u6e36\u93c2\u626e\u6b91\u9417\u581f\u6e70\u951b\ufffd");
		mTitleView.setEllipsize(TextUtils.TruncateAt.END);
		mTitleView.setSingleLine();
		// Width 0 with weight 1 gives the title all the width the close icon leaves, so a long
		// title ends in an ellipsis instead of pushing the icon out.
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		mTitleView.setLayoutParams(titleParams);
		// 关闭按钮
		mCloseView = new ImageView(getContext());
		mCloseView.setLayoutParams(
				new ViewGroup.LayoutParams(dp2px(20), dp2px(20)));
		// The close icon is decoded from Base64 data in PictureDatas. If the bytes do not form an
		// image, decodeByteArray returns null and the icon shows nothing.
		byte[] datas = Base64.decode(PictureDatas.picDatas, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(datas, 0, datas.length);
		mCloseView.setImageBitmap(bitmap);
		// 添加标题和关闭到subLayout中
		subLayout.addView(mTitleView, 0);
		subLayout.addView(mCloseView, 1);
		addView(subLayout);

		// 更新内容
		mContentView = new TextView(getContext());
		mContentView.setTextSize(18);
		mContentView.setTextColor(Color.parseColor("#FFFFFF"));
		mContentView.setText("\u5a13\u544a\u5799\u9417\u581f\u6e70\u93c2\u626e\u58d2\u93ac\u044d\u7d30");
		// Orientation is read only here, so the line limit stays fixed if the screen rotates
		// later.
		if (getOrientations() == ORIENTATION_VERTICAL) {// 竖屏
			mContentView.setMaxLines(10);// 限制显示的最大行数
		} else {
			mContentView.setMaxLines(5);// 限制显示的最大行数
		}
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		contentParams.setMargins(0, dp2px(15), 0, 0);
		mContentView.setLayoutParams(contentParams);
		// Lets text beyond the maximum line count be scrolled inside the TextView.
		mContentView.setMovementMethod(ScrollingMovementMethod.getInstance());// 文本可滚动

		// 更新文件大小
		mSizeView = new TextView(getContext());
		mSizeView.setTextSize(18);
		mSizeView.setTextColor(Color.parseColor("#FFFFFF"));
		// DialogManager appends the formatted size and version to this text, so it serves as the
		// line's prefix.
		mSizeView.setText("\u93c7\u5b58\u67ca\u6fb6\u0443\u76ac\u6d93\u7334\u7d30");
		LinearLayout.LayoutParams sizeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		sizeParams.setMargins(0, dp2px(5), 0, 0);
		mSizeView.setLayoutParams(sizeParams);

		// 带进度的按钮
		mDownloadButton = new DownloadProgressButton(getContext());
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				dp2px(40));
		// A fixed 40dp height with 15dp side margins insets the button from the text above it.
		buttonParams.setMargins(dp2px(15), dp2px(10), dp2px(15), 0);
		mDownloadButton.setLayoutParams(buttonParams);
		// 将布局添加到当前线性布局中
		addView(mContentView);
		addView(mSizeView);
		addView(mDownloadButton);
	}

	/**
	 * @Description 判断屏幕是否竖屏
	 * @return 当前为竖屏时，返回1；当前为横屏时，返回2
	 */
	public int getOrientations() {
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// Compares raw display width and height. For example, 1080x1920 returns 1 and 1920x1080
		// returns 2, and a square display counts as horizontal.
		int width = windowManager.getDefaultDisplay().getWidth();
		int height = windowManager.getDefaultDisplay().getHeight();
		return width < height ? ORIENTATION_VERTICAL : ORIENTATION_HORIZONTAL;
	}

	// 供外部获取控件
	public TextView getTitleView() {
		return mTitleView;
	}

	public DownloadProgressButton getDownloadButton() {
		return mDownloadButton;
	}

	public ImageView getCloseView() {
		return mCloseView;
	}

	public TextView getSizeView() {
		return mSizeView;
	}

	public TextView getContentView() {
		return mContentView;
	}

	/**
	 * dp转px
	 * 
	 * @param dp
	 * @return px
	 */
	private int dp2px(int dp) {
		// Scales by display density and truncates. For example, 15dp at density 3.0 gives 45px,
		// and at density 1.5 gives 22px (22.5 cut down).
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
}
