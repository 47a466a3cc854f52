/*
 * Draws its drawable into an offscreen bitmap the size of the content area, draws a filled circle
 * into a second bitmap, then composites the first onto it so that only pixels inside the circle
 * remain. Both bitmaps are kept and reused between draws and made again only when the content size
 * changes.
 */
package com.valrelia.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn round: its drawable fills the view's content area and only the part inside
 * the largest centred circle is drawn (the circle is drawn first, then the image with SRC_IN).
 */
public class RoundImageViewByXfermode extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final PorterDuffXfermode srcIn = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    /**
     * Both bitmaps have the content area's size; roundBitmap is the one that reaches the screen.
     */
    private Bitmap imageBitmap;
    private Bitmap roundBitmap;

    public RoundImageViewByXfermode(Context context) {
        super(context);
    }

    public RoundImageViewByXfermode(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageViewByXfermode(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        // Checking roundBitmap is enough, since both are always made together with the same size.
        if (roundBitmap == null || roundBitmap.getWidth() != width || roundBitmap.getHeight() != height) {
            imageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            roundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // Erased on each draw because the bitmaps are reused.
        imageBitmap.eraseColor(Color.TRANSPARENT);
        roundBitmap.eraseColor(Color.TRANSPARENT);

        // The drawable is stretched over the content area, then its own bounds are put back.
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(imageBitmap));
        // Restoring the bounds keeps the drawable's own layout for anything else that draws it.
        drawable.setBounds(bounds);

        Canvas round = new Canvas(roundBitmap);
        paint.setXfermode(null);
        // For a 100 by 60 content area the circle is centred at (50, 30) with radius 30.
        round.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        paint.setXfermode(srcIn);
        round.drawBitmap(imageBitmap, 0, 0, paint);
        paint.setXfermode(null);

        // Drawn at the padding offset so the circle sits inside the padding.
        canvas.drawBitmap(roundBitmap, getPaddingLeft(), getPaddingTop(), null);
    }

}
