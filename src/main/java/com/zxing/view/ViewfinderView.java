/*
 * Draws a scanner overlay: a centred square three fifths of the view's shorter side with a green
 * outline, the area around it darkened, and an optional line of text beneath it. setResultText
 * stores the text and requests a redraw, and the next onDraw paints it.
 */
package com.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫描取景框：中间方框以外罩暗色；有待确认的扫描结果时在框下显示。
 */
public class ViewfinderView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String resultText = null;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setResultText(String text) {
		resultText = text;
		invalidate();
	}

	public Rect getFramingRect() {
		// For example, a 1080x1920 view gives side 648, left 216 and top 636.
		int side = Math.min(getWidth(), getHeight()) * 3 / 5;
		int left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect frame = getFramingRect();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x99000000);
		// Four strips (top, bottom, left and right) cover everything except the frame, so the
		// frame itself is not dimmed.
		canvas.drawRect(0, 0, getWidth(), frame.top, paint);
		canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(0xFF00E676);
		canvas.drawRect(frame, paint);
		if (resultText != null) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFFFFFFFF);
			// Text size scales with the frame, so a 648-pixel frame gives 54. The baseline sits
			// two text heights below the frame's bottom.
			paint.setTextSize(frame.width() / 12f);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(resultText, getWidth() / 2f, frame.bottom + paint.getTextSize() * 2, paint);
		}
	}
}
