/*
 * Toolbar that widens any ActionMenuView added to it to match its parent, so the menu spans the
 * whole bar.
 */
package com.dravetor.ptorrent.utils;

import android.content.Context;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SplitToolbar extends Toolbar {

    public SplitToolbar(Context context) {
        super(context);
    }

    public SplitToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplitToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {

        if (child instanceof ActionMenuView) {

            // params is changed in place before the super call, so the new width is in effect when
            // layout runs.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        super.addView(child, params);
    }
}
