package com.dravetor.ptorrent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The availability tab's surface; the detail screen draws the availability bitmap on its canvas.
 */
public class MySurfaceView extends SurfaceView {

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void clear(Canvas canvas) {
        // CLEAR mode sets every pixel to transparent, wiping the previous frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    /**
     * Stretches the bitmap over the whole canvas, one sharp column per piece.
     */
    public static void drawBitmap(Canvas canvas, Bitmap bitmap) {
        clear(canvas);
        Paint paint = new Paint();
        // No filtering, so stretching keeps each piece a hard-edged column instead of blending it
        // with its neighbours.
        paint.setFilterBitmap(false);
        // A null source rectangle takes the whole bitmap.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
    }
}
