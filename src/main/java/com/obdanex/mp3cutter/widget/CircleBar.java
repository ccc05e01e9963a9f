/*
 * Draws a circular dial and lets the user drag it to set a fill angle, reported as a 0 to 1 ratio.
 * onMeasure must run first: it fixes the center, the radius and the rectangles that onDraw and
 * onTouchEvent rely on. onDraw moves the origin to the center and draws the base ring, then the
 * active ring clipped to a wedge of `angle` degrees from startAngle, then the inner disc and
 * rotated indicators. Touches inside the inner disc turn the finger position into `angle`, clamped
 * to 0..maxSweepAngle, and the ratio goes to the listener.
 */
package com.obdanex.mp3cutter.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircleBar extends View {
	
	private int sideOfRing = 0;

	/**
	 * Despite the names, width and height hold the center point, half the measured size, set in
	 * onMeasure.
	 */
	private float width = 0;
	private float height = 0;

	private Rect rectRing = new Rect();
	private RectF rectForPath = new RectF();
	private Rect rectBackground = new Rect();

	private int margin = 10;

	private boolean isCalculateDraw = false;

	private Path path = new Path();

	// Начальный угол кольца и максимальный угол закрашиваемой дуги
	private int startAngle;
	private int maxSweepAngle;

	private float angle = 290; // Угол закрашенного сегмента
	private float maxAngle = 290;
    public float curAngle = 0 ;

	private Drawable ivRingNormal = null;
	private Drawable ivRingActive = null;
	private Drawable ivBackground = null;

	private Drawable ivCalculateDraw = null;
	private Drawable ivSelectedNormal = null;
	private Drawable ivSelectedPressed = null;

	private OnCircleBarRotatingListener circleBarRotatingListener = null;

	// Флаги для проверки позиции курсора
	private boolean isPositionOne = false;
	private boolean isPositionTwo = false;

	/**
	 * Distance from a touch point to the view center.
	 */
	private float getHypotenuse(float x, float y) {
		return (float) Math.sqrt(Math.pow(x - width, 2)
				+ Math.pow(y - height, 2));
	}

	/**
	 * Point on the ring edge relative to the center; 0 degrees points right and angles grow
	 * clockwise because screen y grows downward.
	 */
	private PointF getPointF(double degrees) {
		double angle = Math.toRadians(degrees);

		return new PointF((float) (sideOfRing * Math.cos(angle)),
				(float) (sideOfRing * Math.sin(angle)));
	}

	/**
	 * Gives only the acute angle, 0 to 90, between the horizontal through the center and the line
	 * to the point, whatever the quadrant; for a point 10 right and 10 above center, asin(10 /
	 * 14.14) = 45.
	 */
	private float getDegrees(float x, float y) {
		return (float) Math.toDegrees(
				Math.asin(Math.abs(y - height) / getHypotenuse(x, y)));
	}

	public CircleBar(Context context) {
		this(context, null);
	}

	public CircleBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// clipPath in onDraw needs software rendering on devices where hardware drawing cannot
		// clip to a path.
		if (Integer.parseInt(Build.VERSION.SDK) > 13) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// The ring starts at 130 degrees (lower left) and ends at 420, that is 60 degrees (lower
		// right), leaving a 70 degree gap at the bottom.
		startAngle = 130;
		maxSweepAngle = 290;

		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// With the origin at the center, every rectangle is centered on 0,0 and rotate() pivots
		// about the center.
		canvas.translate(width, height);

		if (ivRingNormal != null && !rectRing.isEmpty()) {

			canvas.save();

			ivRingNormal.setBounds(rectRing);
			ivRingNormal.draw(canvas);

			canvas.save();
		}

		if (ivRingActive != null && !rectRing.isEmpty()) {

			ivRingActive.setBounds(rectRing);
			canvas.save();

			// часть нарисуется только внутри созданного path-контура
			path.reset();
			// Arc plus lines to the center form a pie wedge; for angle 145 of 290 the clip shows
			// half the active ring.
			path.addArc(rectForPath, startAngle, angle);
			// нарисовали дугу

			path.moveTo(0, 0);
			// переместились в центр координат

			PointF pointF = getPointF(startAngle);
			path.lineTo(pointF.x, pointF.y);
			// переместились в начало угла

			pointF = getPointF(startAngle + angle);
			path.lineTo(pointF.x, pointF.y);
			// переместились в конец угла

			path.close();
			// замкнули путь

			canvas.clipPath(path);

			ivRingActive.setBounds(rectRing);
			ivRingActive.draw(canvas);

			canvas.restore();

		}

		if (ivBackground != null && !rectBackground.isEmpty()) {
			canvas.save();

			ivBackground.setBounds(rectBackground);
			ivBackground.draw(canvas);

			canvas.restore();
		}

		if (ivSelectedNormal != null && !rectBackground.isEmpty()) {
			canvas.save();

			ivSelectedNormal.setBounds(rectBackground);

			canvas.rotate(angle - 8);
			ivSelectedNormal.draw(canvas);

			canvas.restore();
		}

		// Pressed overlay and pressed indicator appear only while a drag is active.
		if (isCalculateDraw) {
			if (ivCalculateDraw != null && !rectBackground.isEmpty()) {
				canvas.save();

				ivCalculateDraw.setBounds(rectBackground);
				ivCalculateDraw.draw(canvas);

				canvas.restore();
			}

			if (ivSelectedPressed != null && !rectBackground.isEmpty()) {
				canvas.save();

				ivSelectedPressed.setBounds(rectBackground);
				// индикатор смещён на 8 градусов
				canvas.rotate(angle - 8);
				ivSelectedPressed.draw(canvas);

				canvas.restore();
			}
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int curW = getDefaultSize(getSuggestedMinimumWidth(),
				widthMeasureSpec);
		int curH = getDefaultSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);
		// Holds the smaller side, a diameter, so sideOfRing is its half.
		int radius = Math.min(curW, curH);

		setMeasuredDimension(curW, curH);

		sideOfRing = radius / 2;
		width = curW / 2;
		height = curH / 2;

		rectRing.set(-sideOfRing, -sideOfRing, sideOfRing, sideOfRing);
		rectForPath.set(rectRing);

		// The same inset radius, sideOfRing - margin, is the drag boundary in onTouchEvent.
		rectBackground.set(-sideOfRing + margin, -sideOfRing + margin,
				sideOfRing - margin, sideOfRing - margin);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			if (circleBarRotatingListener != null) {
				circleBarRotatingListener.onStart(angle
						/ maxSweepAngle);
			}
			// A drag starts only when the press lands inside the inner disc; the listener is told
			// on every press.
			if (getHypotenuse(x, y) < sideOfRing - margin) {
				isCalculateDraw = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:

			if (isCalculateDraw) {
				// Leaving the inner disc ends the drag until the next press.
				if (getHypotenuse(x, y) > sideOfRing - margin) {
					isCalculateDraw = false;
				} else if (getHypotenuse(x, y) < sideOfRing - margin) {
					isCalculateDraw = true;
					// Расчет положения стилуса

					if (x > width && y < height && !isPositionOne) {
						// первая четверть
						curAngle = 360 - startAngle - getDegrees(x, y);

					} else if (x < width && y < height && !isPositionOne
							&& !isPositionTwo) {
						// вторая четверть
						curAngle = 180 - startAngle + getDegrees(x, y);
					} else if (x > width && y > height && !isPositionOne
							&& !isPositionTwo) {
						// четвертая четверть
						curAngle = 360 - startAngle + getDegrees(x, y);
					} else if (x < width && y > height && !isPositionTwo) {
						// третья четверть
						curAngle = 180 - startAngle - getDegrees(x, y);
					}

                    angle =  curAngle ;

					// Touches in the bottom gap map past 290 or below 0, so clamping pins them to
					// the ring ends.
					if (angle > maxSweepAngle) {
						angle = maxSweepAngle;
					}

					if (angle < 0) {
						angle = 0;
					}
					maxAngle = angle;
					if (circleBarRotatingListener != null) {
						circleBarRotatingListener.selected(angle
								/ maxSweepAngle);
					}

					invalidate();
				}

				invalidate();
			}
			break;
		// Release clears drag flags and reports the final ratio.
		case MotionEvent.ACTION_UP:
			isPositionOne = false;
			isPositionTwo = false;
			isCalculateDraw = false;
			if (circleBarRotatingListener != null) {
				circleBarRotatingListener.onRelease(angle
						/ maxSweepAngle);
			}
			invalidate();
			break;
		default:
			break;
		}

		// Consuming every event keeps move and up events coming to this view.
		return true;
	}

	// ///////////// API
	public void setMaxSweepAngle(int maxSweepAngle) {
		// angle is left as is, so reported ratios change with the new maximum.
		this.maxSweepAngle = maxSweepAngle;
		invalidate();
	}

	public void setProgressBackgroundResId(int resId) {
		this.ivBackground = getResources().getDrawable(resId);
		invalidate();
	}

	public void setSelectedNormalIndResId(int resId) {
		this.ivSelectedNormal = getResources().getDrawable(resId);
		invalidate();
	}

	public void setOnCircleBarRotatingListener(
			OnCircleBarRotatingListener circleBarRotatingListener) {
		this.circleBarRotatingListener = circleBarRotatingListener;
	}

	public void setSelectedPressedIndResId(int resId) {
		this.ivSelectedPressed = getResources().getDrawable(resId);
		invalidate();
	}

	public void setProgressRingNormalResId(int resId) {
		this.ivRingNormal = getResources().getDrawable(resId);
		invalidate();
	}

	public void setProgressRingActiveResId(int resId) {
		this.ivRingActive = getResources().getDrawable(resId);
		invalidate();
	}

	/**
	 * NaN also becomes 1, since !(NaN <= 1) holds; 0.5 with a 290 maximum gives 145.
	 */
	public void setProgressValue(float ratio) {
		if (!(ratio <= 1))
			ratio = 1;
		if (ratio < 0)
			ratio = 0;
		angle = ratio * maxSweepAngle;
		invalidate();
	}

	/**
	 * Shifts both the drawn wedge and the touch-to-angle mapping.
	 */
	public void setStartAngle(int startAngle) {
		this.startAngle = startAngle;
		invalidate();
	}
}
