package com.dravetor.ptorrent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * One row of the pieces tab: draws its slice of the pieces bitmap over the view's width.
 */
public class DrawPiecesView extends View {

    public Bitmap bitmap;
    public PTorrentApplication.TorrentData torrent;

    private final Paint paint = new Paint();

    public DrawPiecesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setFilterBitmap(false); // one sharp block per piece
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null)
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), paint);
    }
}
