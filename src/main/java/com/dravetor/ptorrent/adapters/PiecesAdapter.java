/*
 * Shows one row per pieceRows entry of the torrent. Each row has the 1-based number of its first
 * piece and a bitmap cut from the shared piecePixels array, which DrawPiecesView draws. The
 * torrent's pieceRowHeight, piecesPerRow, piecePixels and rowFirstPieces must agree with pieceRows
 * before the list draws.
 */
package com.dravetor.ptorrent.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravetor.ptorrent.DrawPiecesView;
import com.dravetor.ptorrent.PTorrentApplication;
import com.dravetor.ptorrent.pro.R;

public final class PiecesAdapter extends BaseAdapter {

    public PTorrentApplication.TorrentData torrent;

    LayoutInflater inflater;
    Context context;

    /**
     * Keeps the context only to obtain the inflater.
     */
    public PiecesAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // pieceRows is the row count.
        return (torrent != null) ? torrent.pieceRows : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (convertView == null) {

            v = inflater.inflate(R.layout.tab_pieces_row, parent, false);
        }

        TextView txtPiecesNo = (TextView) v.findViewById(R.id.txtPiecesNo);
        // Shows rowFirstPieces as a 1-based piece number.
        txtPiecesNo.setText("" + (torrent.rowFirstPieces[position] + 1));

        DrawPiecesView drawPiecesView = (DrawPiecesView) v.findViewById(R.id.drawview);

        // The view gets the torrent reference as well as the bitmap for its row.
        drawPiecesView.torrent = torrent;
        // When either dimension is zero the product is zero and no bitmap is built, because
        // createBitmap rejects a zero width or height. The view then keeps whatever bitmap it had
        // before.
        if (drawPiecesView.torrent.pieceRowHeight * drawPiecesView.torrent.piecesPerRow != 0) {
            // Row position starts at pixel offset position*pieceRowHeight*piecesPerRow, is piecesPerRow pixels
            // wide with stride piecesPerRow, and has pieceRowHeight rows.
            drawPiecesView.bitmap = Bitmap.createBitmap(drawPiecesView.torrent.piecePixels, position * drawPiecesView.torrent.pieceRowHeight * drawPiecesView.torrent.piecesPerRow, drawPiecesView.torrent.piecesPerRow, drawPiecesView.torrent.piecesPerRow, drawPiecesView.torrent.pieceRowHeight, Bitmap.Config.ARGB_8888);
        }
        // For example, at position 3 with pieceRowHeight 4 and piecesPerRow 100 the slice starts
        // at offset 1200 and is 100 by 4 pixels. Invalidating forces the redraw even when a
        // recycled view was reused.
        drawPiecesView.invalidate();

        return v;
    }

}
