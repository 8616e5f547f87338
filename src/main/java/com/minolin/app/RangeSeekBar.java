package com.minolin.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import java.math.BigDecimal;

/**
 * Widget that lets users select a minimum and maximum value on a given numerical range.
 * The range value types can be one of Long, Double, Integer, Float, Short, Byte or BigDecimal.
 * 
 * @param <T> The Number type of the range values. One of Long, Double,
 *            Integer, Float, Short, Byte or BigDecimal.
 */
public class RangeSeekBar<T extends Number> extends ImageView {

    public final static int SELECTED_COLOR = Color.argb(0xFF, 0x33, 0xb5, 0xe5);
    private int activePointerId = 255;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Bitmap thumbPressed;
	private final Bitmap thumbNormal;
	
	private final float thumbWidth;
	private final float halfThumbWidth;
	private final float halfThumbHeight;
	private final float trackHeight;
	private final float trackInset; // left and right inset of the track

	private final T absoluteMinValue, absoluteMaxValue;
	private final NumberType numberType;
	/**
	 * All conversions go through these doubles, so Long or BigDecimal precision beyond a double is
	 * lost.
	 */
	private final double absoluteMinDouble, absoluteMaxDouble;

	/**
	 * Selected range as fractions of the absolute range, kept so that 0 <= normalizedMin <=
	 * normalizedMax <= 1.
	 */
	private double normalizedMin = 0.0;
	private double normalizedMax = 1.0;
	
	private Thumb pressedThumb = null;
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;

	/**
	 * Listener invoked when rangeseekbar value it's changed.
	 * @param <T>
	 */
	public interface OnRangeSeekBarChangeListener<T> {

		/**
		 * Called while the rangeseekbar is dragged by the user to notify about the new min and max values.
		 * 
		 * @param rangeSeekBar
		 * @param minValue
		 * @param maxValue
		 */
		public void onRangeSeekBarValuesChanged(RangeSeekBar<?> rangeSeekBar, T minValue, T maxValue);
	}

	/**
	 * While set, move events move the pressed thumb; up and cancel clear it.
	 */
	private boolean isDragging;
	/**
	 * Create a new RangeSeekBar.
	 * @param absoluteMinValue The minimum value of the selectable range.
	 * @param absoluteMaxValue The maximum value of the selectable range.
	 * @param context
	 */
    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        absoluteMinDouble = absoluteMinValue.doubleValue();
        absoluteMaxDouble = absoluteMaxValue.doubleValue();
        // The minimum's type decides conversion for both bounds; an unsupported type throws
        // IllegalArgumentException here.
        numberType = NumberType.fromNumber(absoluteMinValue);

        
        setFocusable(true);
        setFocusableInTouchMode(true);
        initTouchSlop();
        
        Resources res = getResources();
        thumbPressed = BitmapFactory.decodeResource(res, R.drawable.seek_thumb_pressed);
        thumbNormal = BitmapFactory.decodeResource(res, R.drawable.seek_thumb_normal);
        
        // Track geometry follows the thumb bitmap. For a 40x40 px thumb: halfThumbWidth 20,
        // halfThumbHeight 20, trackHeight 6, trackInset 20, so thumbs at 0 and 1 stay inside
        // the view.
        thumbWidth = thumbNormal.getWidth();
		halfThumbWidth = 0.5F * thumbWidth;
		halfThumbHeight = 0.5F * thumbNormal.getHeight();
		trackHeight = 0.3F * halfThumbHeight;
		trackInset = halfThumbWidth;
	}

	private final void initTouchSlop() {
		// Distance in pixels a finger must move before a move counts as a drag.
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	/**
	 * Should the widget notify the listener callback while the user is still dragging a thumb? Default is false.
	 * 
	 * @param flag
	 */
	public void setNotifyWhileDragging(boolean flag) {
		this.notifyWhileDragging = flag;
	}

	/**
	 * Returns the absolute minimum value of the range that has been set at construction time.
	 * @return The absolute minimum value of the range.
	 */
    public T getAbsoluteMinValue() {
		return absoluteMinValue;
	}

    /**
     * Returns the absolute maximum value of the range that has been set at construction time.
     * @return The absolute maximum value of the range.
     */
    public T getAbsoluteMaxValue() {
		return absoluteMaxValue;
	}

    /**
     * Returns the currently selected min value.
     * @return The currently selected min value.
     */
	public T getSelectedMinValue() {
		return normalizedToValue(normalizedMin);
	}

	/**
	 * Sets the currently selected minimum value. The widget will be invalidated and redrawn.
	 * @param value The Number value to set the minimum value to. Will be clamped to given absolute minimum/maximum range.
	 */
	public void setSelectedMinValue(T value) {
		// in case absoluteMinValue == absoluteMaxValue, avoid division by zero when normalizing.
		if (0 == (absoluteMaxDouble - absoluteMinDouble)) {
            setNormalizedMinValue(0d);
		} else {
            setNormalizedMinValue(valueToNormalized(value));
		}
	}

    /**
     * Returns the currently selected max value.
     * @return The currently selected max value.
     */
	public T getSelectedMaxValue() {
		return normalizedToValue(normalizedMax);
	}

	/**
	 * Sets the currently selected maximum value. The widget will be invalidated and redrawn.
	 * @param value The Number value to set the maximum value to. Will be clamped to given absolute minimum/maximum range.
	 */
	public void setSelectedMaxValue(T value) {
		// in case absoluteMinValue == absoluteMaxValue, avoid division by zero when normalizing.
		if (0 == (absoluteMaxDouble - absoluteMinDouble)) {
			setNormalizedMaxValue(1d);
		} else {
            setNormalizedMaxValue(valueToNormalized(value));
		}
	}

	/**
	 * Registers given listener callback to notify about changed selected values.
	 * @param listener The listener to notify about changed selected values.
	 */
	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	// handle touch gesture

	private float touchDownX;
	private int touchSlop;
    /**
     * Handles thumb selection and movement. Notifies listener callback on certain events.
     */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar consumes no touches, so a parent can handle them.
		if (!isEnabled())
			return false;

		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Remember where the motion event started
            activePointerId = event.getPointerId(event.getPointerCount() - 1);
            touchDownX = event.getX(event.findPointerIndex(activePointerId));
			pressedThumb = thumbAt(touchDownX);

			// Only handle thumb presses.
			if (pressedThumb == null)
				return super.onTouchEvent(event);

			// A press on a thumb starts dragging at once, so the thumb jumps to the finger without
			// waiting for the touch slop.
			setPressed(true);
			invalidate();
			startDragging();
			updateThumbFromEvent(event);
			// Keeps scrolling parents from taking the gesture over while a thumb is dragged.
			disallowParentIntercept();
			break;
		case MotionEvent.ACTION_POINTER_DOWN: {
			// The newest pointer becomes active, and drag distance is measured from where it went
			// down.
			final int index = event.getPointerCount() - 1;
			touchDownX = event.getX(index);
            activePointerId = event.getPointerId(index);
			invalidate();
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
			handlePointerUp(event);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves with no pressed thumb are ignored.
			if (pressedThumb != null) {
				if (isDragging) {
					updateThumbFromEvent(event);
				} else {
					// Scroll to follow the motion event
					final float x = event.getX(event.findPointerIndex(activePointerId));
					// Only movement beyond touchSlop starts a drag, so small jitter does not move
					// the thumb.
					if (Math.abs(x - touchDownX) > touchSlop) {
						setPressed(true);
						invalidate();
						startDragging();
						updateThumbFromEvent(event);
						disallowParentIntercept();
					}
				}
				// With notifyWhileDragging set the listener gets every move; otherwise only the up
				// event notifies it.
				if (notifyWhileDragging && listener != null)
					listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isDragging) {
				updateThumbFromEvent(event);
				stopDragging();
				setPressed(false);
			} else {
				// Touch up when we never crossed the touch slop threshold
				// should be interpreted as a tap-seek to that location.
				startDragging();
				updateThumbFromEvent(event);
				stopDragging();
			}
			// Cleared so the next gesture starts with no thumb chosen and both thumbs draw as
			// normal.
			pressedThumb = null;
			invalidate();
			// The listener is told on every up event, even when no value changed.
			if (listener != null)
				listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
			break;
		// Cancel keeps the values reached so far and does not notify the listener.
		case MotionEvent.ACTION_CANCEL:
			if (isDragging) {
				stopDragging();
				setPressed(false);
			}
			invalidate();
			break;
		}
		return true;
	}

	private final void handlePointerUp(MotionEvent event) {
		// Index of the pointer that went up, taken from the action bits.
		final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
				>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		final int pointerId = event.getPointerId(pointerIndex);
		if (pointerId == activePointerId) {
			// This was our active pointer going up. Choose a new
			// active pointer and adjust accordingly.
            touchDownX = event.getX((pointerIndex == 0) ? 1 : 0);
            activePointerId = event.getPointerId((pointerIndex == 0) ? 1 : 0);
		}
	}

	private final void updateThumbFromEvent(MotionEvent event) {
		final float x = event.getX(event.findPointerIndex(activePointerId));
		// Only the pressed thumb moves; with no pressed thumb nothing changes.
		if (Thumb.MIN.equals(pressedThumb)) {
			setNormalizedMinValue(pixelToNormalized(x));
		} else if (Thumb.MAX.equals(pressedThumb)) {
			setNormalizedMaxValue(pixelToNormalized(x));
		}
	}

	private void disallowParentIntercept() {
        if (getParent() != null)
		    getParent().requestDisallowInterceptTouchEvent(true);
	}
	
	void startDragging() {
		isDragging = true;
	}

	void stopDragging() {
		isDragging = false;
	}

	// draw thumbs and track

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Fall back to a fixed width when the width is unspecified
		int w;
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			w = MeasureSpec.getSize(widthMeasureSpec);
		} else {
			w = 200;
		}
		// Height is the thumb height, reduced to the available height when the parent limits it.
		int h = thumbNormal.getHeight();
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			int maxh = thumbNormal.getHeight();
			h = Math.min(maxh, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(w, h);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        
		// Track is centred vertically and inset by half a thumb on each side: a 300 px wide view
		// with trackInset 20 gives left 20, right 280.
		final RectF rect = new RectF(trackInset, (getHeight() - trackHeight) * 0.5F, (getWidth() - trackInset),
				(getHeight() + trackHeight) * 0.5F);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		paint.setAntiAlias(true);
		canvas.drawRect(rect, paint);

        // draw seek bar active range line
		rect.left = normalizedToPixel(normalizedMin);
		rect.right = normalizedToPixel(normalizedMax);
		paint.setColor(SELECTED_COLOR);
        canvas.drawRect(rect, paint);

		// draw minimum thumb
        drawThumb(normalizedToPixel(normalizedMin), Thumb.MIN.equals(pressedThumb), canvas);

        // draw maximum thumb
        drawThumb(normalizedToPixel(normalizedMax), Thumb.MAX.equals(pressedThumb), canvas);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Normalized positions are stored rather than values, so restoring does not depend on the
		// number type.
		final Bundle bundle = new Bundle();
		bundle.putParcelable("SUPER", super.onSaveInstanceState());
		bundle.putDouble("MIN", normalizedMin);
		bundle.putDouble("MAX", normalizedMax);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable parcel) {
		final Bundle bundle = (Bundle) parcel;
		// Expects the Bundle built by onSaveInstanceState; any other Parcelable fails the cast.
		super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
	}

	/**
	 * Draws the "normal" resp. "pressed" thumb image on specified x-coordinate.
	 * 
	 * @param screenCoord The x-coordinate in screen space where to draw the image.
	 * @param pressed Is the thumb currently in "pressed" state?
	 * @param canvas The canvas to draw upon.
	 */
	private void drawThumb(float screenCoord, boolean pressed, Canvas canvas) {
		// The bitmap is centred on screenCoord horizontally and on the view's middle vertically.
		canvas.drawBitmap(pressed ? thumbPressed : thumbNormal, screenCoord - halfThumbWidth,
				(0.5f * getHeight() - halfThumbHeight), paint);
	}

	/**
	 * Decides which (if any) thumb is touched by the given x-coordinate.
	 * 
	 * @param touchX The x-coordinate of a touch event in screen space.
	 * @return The pressed thumb or null if none has been touched.
	 */
	private Thumb thumbAt(float touchX) {
        boolean minThumbHit = isThumbHit(touchX, normalizedMin);
        boolean maxThumbHit = isThumbHit(touchX, normalizedMax);

		/*
         * If both thumbs are touched, choose by the half of the view that was touched
		 */
		if (minThumbHit && maxThumbHit) {
			// With overlapping thumbs, the right half picks MIN and the left half MAX, so thumbs
			// pushed together at either end can be dragged back out.
			return (touchX / (float) getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;
		}

		/* If neither thumb was touched, return nothing */
		if (minThumbHit) {
			return Thumb.MIN;
		} else if (maxThumbHit) {
			return Thumb.MAX;
		}
		return null;
	}

	/**
	 * Decides if given x-coordinate in screen space needs to be interpreted as "within" the thumb at the given normalized value.
	 */
	private boolean isThumbHit(float x, double normalizedThumbValue) {
		// Hit area is one thumb width centred on the thumb: with halfThumbWidth 20 and the thumb
		// at x=100, touches from 80 to 120 hit.
		return Math.abs(x - normalizedToPixel(normalizedThumbValue)) <= halfThumbWidth;
	}

	// some utility methods

	/**
	 * Sets normalized min value to value so that 0 <= value <= normalized max value <= 1.
	 * 
	 * @param value The new minimum value.
	 */
	public void setNormalizedMinValue(double value) {
		// Clamped to [0, normalizedMax], so the min thumb stops at the max thumb instead of
		// passing it.
		normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
		invalidate();
	}

	/**
	 * Set normalized max value to value so that 0 <= normalized min value <= value <= 1.
	 * 
	 * @param value The new max value.
	 */
	public void setNormalizedMaxValue(double value) {
		// Clamped to [normalizedMin, 1], so the max thumb stops at the min thumb.
		normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
		invalidate();
	}

	/**
	 * Converts a normalized value to a Number object in the value space between absolute minimum and maximum.
	 */
	@SuppressWarnings("unchecked")
	private T normalizedToValue(double normalized) {
		// Linear map of [0,1] onto the absolute range: 0.25 on 0..200 gives 50. Integer types
		// truncate toward zero.
		return (T) numberType.toNumber(absoluteMinDouble + normalized * (absoluteMaxDouble - absoluteMinDouble));
	}

	/**
	 * Converts the given Number value to a normalized double.
	 * 
	 * @param value The Number value to normalize.
	 * @return The normalized double.
	 */
	private double valueToNormalized(T value) {
		if (0 == absoluteMaxDouble - absoluteMinDouble) {
            return 0D; // prevent division by zero, simply return 0.
		}
		// Not clamped: 150 on 100..300 gives 0.25, but values outside the range give results below
		// 0 or above 1, left to the setNormalized methods.
		return (value.doubleValue() - absoluteMinDouble) / (absoluteMaxDouble - absoluteMinDouble);
	}

	/**
	 * Converts a normalized value into screen space.
	 * 
	 * @param normalizedCoord The normalized value to convert.
	 * @return The converted value in screen space.
	 */
	private float normalizedToPixel(double normalizedCoord) {
		// Width 300 with trackInset 20: 0.5 maps to 20 + 0.5 * 260 = 150.
		return (float) (trackInset + normalizedCoord * (getWidth() - trackInset * 2F));
	}

	/**
	 * Converts screen space x-coordinates into normalized values, snapped to whole values.
	 * 
	 * @param screenCoord The x-coordinate in screen space to convert.
	 * @return The normalized value.
	 */
	@SuppressWarnings("unchecked")
	private double pixelToNormalized(float screenCoord) {
		final float viewWidth = getWidth();
		if (viewWidth <= trackInset * 2F) { // prevent division by zero, simply return 0.
			return 0d;
		}
		// Snaps to whole values by mapping to a value, truncating it and mapping back; on 0..10,
		// 0.37 gives 3.7, then 3, then 0.3.
		return Math.min(1d, Math.max(0d, valueToNormalized((T) Long.valueOf(normalizedToValue(
				(screenCoord - trackInset) / (viewWidth - 2F * trackInset)).longValue()))));
	}

	/**
	 * Thumb constants (min and max).
	 *
	 */
	private static enum Thumb {
		MIN, MAX
	};

	/**
	 * Utility enumeration used to convert between Numbers and doubles.
	 */
	private enum NumberType {
		LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

		/**
		 * Checked in this order; any other Number subclass throws, and a null value throws
		 * NullPointerException while building the message.
		 */
		public static <E extends Number> NumberType fromNumber(E value) throws IllegalArgumentException {
			if (value instanceof Long) {
				return LONG;
			}
			if (value instanceof Double) {
				return DOUBLE;
			}
			if (value instanceof Integer) {
				return INTEGER;
			}
			if (value instanceof Float) {
				return FLOAT;
			}
			if (value instanceof Short) {
				return SHORT;
			}
			if (value instanceof Byte) {
				return BYTE;
			}
			if (value instanceof BigDecimal) {
				return BIG_DECIMAL;
			}
			throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
		}

		/**
		 * Casts truncate toward zero; int and long saturate at their limits, while byte and short
		 * wrap.
		 */
		public Number toNumber(double value) {
			switch(this) {
			case BYTE:
				return (byte) value;
			case DOUBLE:
				return value;
			case FLOAT:
				return (float) value;
			case INTEGER:
				return (int) value;
			case LONG:
				return (long) value;
			case SHORT:
				return (short) value;
			case BIG_DECIMAL:
				return new BigDecimal(value);
			}
			// Reached only if a constant has no case above.
			throw new InstantiationError("can't convert " + this + " to a Number object");
		}
	}
}
