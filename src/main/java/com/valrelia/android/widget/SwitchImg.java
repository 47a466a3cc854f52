/*
 * A clickable view that draws one of two bitmaps, both decoded once from its layout attributes,
 * and flips between them each time a finger lifts. onMeasure sizes the view from the show bitmap
 * plus padding and stores the padding, which onDraw uses as the drawing offset. A status change
 * from a touch or from setStatus first notifies the optional listener, then invalidates the view
 * so it redraws.
 */
package com.valrelia.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valrelia.android.utils.Res;
import com.valrelia.android.utils.UserLoginUtils;

/**
 * 类名称：SwitchImg
 * <p/>
 * 类描述:状态切换按钮，点击时在显示与隐藏两种状态之间切换
 */
@SuppressLint("ClickableViewAccessibility")
public class SwitchImg extends View {

    //显示状态
    public static int SHOW = 1;
    //隐藏状态
    public static int HIDE = 0;
    /**
     * Public and not range-checked, so any value other than SHOW draws the hide bitmap.
     */
    public int status = HIDE;
    private Paint paint;
    private Bitmap showBitmap;
    private Bitmap hideBitmap;
    private int bitmapWidth;
    private int bitmapHeight;
    private int leftPadding;
    private int rightPadding;
    private int topPadding;
    private int bottomPadding;
    private OnStatusChangeListener listener;

    public SwitchImg(Context context) {
        this(context, null);
    }

    public SwitchImg(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setClickable(true);
        paint = new Paint();
        Resources resources = context.getResources();
        TypedArray showArray = UserLoginUtils.obtainAttributeArray(context, attrs, Res.Styleable.SWITCH_ON);
        showBitmap = BitmapFactory.decodeResource(resources, UserLoginUtils.getResourceId(showArray, 0, 0));
        showArray.recycle();
        TypedArray hideArray = UserLoginUtils.obtainAttributeArray(context, attrs, Res.Styleable.SWITCH_OFF);
        hideBitmap = BitmapFactory.decodeResource(resources, UserLoginUtils.getResourceId(hideArray, 0, 0));
        hideArray.recycle();
        // Size comes only from the show bitmap, so the hide bitmap is expected to have the same
        // dimensions.
        bitmapWidth = showBitmap.getWidth();
        bitmapHeight = showBitmap.getHeight();
    }

    public OnStatusChangeListener getOnStatusChangeListener() {
        return listener;
    }

    /**
     * 绘制当前状态对应的图片
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (status == SwitchImg.SHOW) {
            // Left and top padding set the draw offset; right and bottom padding only add to the
            // measured size.
            canvas.drawBitmap(showBitmap, leftPadding, topPadding, paint);
        } else {
            canvas.drawBitmap(hideBitmap, leftPadding, topPadding, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        leftPadding = this.getPaddingLeft();
        rightPadding = this.getPaddingRight();
        topPadding = this.getPaddingTop();
        bottomPadding = this.getPaddingBottom();
        // The measure specs are ignored. For example, a 48x48 bitmap with 8px padding on every
        // side always measures 64x64, whatever limits the parent gives.
        setMeasuredDimension(bitmapWidth + leftPadding + rightPadding, bitmapHeight + topPadding + bottomPadding);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Only the finger lift toggles, so one press and release flips the state once;
            // ACTION_CANCEL falls to default and leaves it unchanged.
            case MotionEvent.ACTION_UP:
                if (status == SwitchImg.SHOW) {
                    status = SwitchImg.HIDE;
                } else {
                    status = SwitchImg.SHOW;
                }
                // The listener sees the new status before the redraw is requested.
                if (listener != null) {
                    listener.onStatusChange(this, status);
                }
                invalidate();
                break;
            default:
                break;
        }
        // Calling super keeps the normal click handling enabled by setClickable(true). Returning
        // true keeps the rest of the gesture coming to this view.
        super.onTouchEvent(event);
        return true;
    }

    /**
     * 设置状态变更监听器
     */
    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        this.listener = listener;
    }

    public void setStatus(int status) {
        this.status = status;
        // Notifies even when the value is unchanged, and for any integer passed in.
        if (listener != null) {
            listener.onStatusChange(this, status);
        }
        invalidate();
    }

    /**
     * 类名称：OnStatusChangeListener
     * <p>
     * 描述:按钮状态改变监听器接口。
     * onStatusChange(View v, int status)：切换按钮状态后调用
     */
    public interface OnStatusChangeListener {
        /**
         * v is the SwitchImg itself and status is its new value.
         */
        void onStatusChange(View v, int status);
    }

}
