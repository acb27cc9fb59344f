/*
 * Renders download progress as a bar drawn behind the button's own text. The setters only store a
 * value and call invalidate, and onDraw reads the values back on the next frame. The state is kept
 * for callers to read and does not change the drawing. Progress is mapped onto the width between
 * the configurable min and max, which default to 0 and 100.
 */
package cc.sylerel.framework.updateplugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.TextView;

/**
 * @Description 带进度的按钮，状态为BaseActivity.STATE_*
 */
public class DownloadProgressButton extends TextView {

	/**
	 * Starts in the fail state and changes only through setState.
	 */
	private int mState = BaseActivity.STATE_FAIL;
	private int mMinProgress = 0;
	private int mMaxProgress = 100;
	private int mProgress = 0;
	private boolean mShowBorder = false;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DownloadProgressButton(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setTextColor(Color.parseColor("#FFFFFF"));
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
		invalidate();
	}

	public void setCurrentText(String text) {
		setText(text);
	}

	/**
	 * @Description 显示文字和百分比
	 */
	public void setProgressText(String text, int progress) {
		setProgress(progress);
		// The percent sign is appended to the text, so text "Download " with progress 40 shows
		// "Download 40%".
		setText(text + progress + "%");
	}

	public void setMinProgress(int minProgress) {
		mMinProgress = minProgress;
		invalidate();
	}

	public void setMaxProgress(int maxProgress) {
		mMaxProgress = maxProgress;
		invalidate();
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	public void setShowBorder(boolean showBorder) {
		mShowBorder = showBorder;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 底色、进度、边框，文字画在最上面
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.parseColor("#1565C0"));
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
		mPaint.setColor(Color.parseColor("#2E7D32"));
		// The fill spans the share of the width between min and max. With width 300, min 0, max
		// 100 and progress 40 it covers 0 to 120. The float cast keeps the fraction from being cut
		// to zero.
		canvas.drawRect(0, 0, getWidth() * (mProgress - mMinProgress) / (float) (mMaxProgress - mMinProgress),
				getHeight(), mPaint);
		if (mShowBorder) {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(4);
			mPaint.setColor(Color.parseColor("#FFFFFF"));
			// The 2-pixel inset is half the stroke width of 4, so the whole border stays inside
			// the view.
			canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, mPaint);
		}
		// Called last so the text is painted over the fill and border.
		super.onDraw(canvas);
	}
}
