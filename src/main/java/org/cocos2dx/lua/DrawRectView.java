/*
 * Draws the map's two panels over it, each a filled translucent rectangle when shown: the left
 * panel along the left edge, the middle panel in the centre.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class DrawRectView extends View {

	private boolean _isShowLeft = false;
	private boolean _isShowMiddle = false;
	private Paint _paint = new Paint();

	public DrawRectView(Context context) {
		super(context);
		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(0x80000000);
	}

	public void setIsShowLeft(boolean isShow) {
		_isShowLeft = isShow;
		invalidate();
	}

	public void setIsShowMiddle(boolean isShow) {
		_isShowMiddle = isShow;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (_isShowLeft)
			canvas.drawRect(0, 0, w / 4, h, _paint);
		if (_isShowMiddle)
			canvas.drawRect(w / 4, h / 4, w * 3 / 4, h * 3 / 4, _paint);
	}
}
