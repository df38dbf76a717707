// Stand-in for the "SlidingTabLayout" view of Google's SlidingTabsColors sample: a scrolling strip
// of page-title tabs for a support ViewPager, with a coloured indicator under the selected tab and
// dividers between tabs.
package com.example.android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds one bold, all-caps title tab per page of the pager's adapter, reading the titles only
 * once, so the adapter must be set before setViewPager. Tapping a tab selects its page.
 * Page-scroll callbacks pass the position and fraction to TabStrip, which draws the indicator
 * between the current tab and the next and blends their colours. They also scroll the row so the
 * tab sits 24dp from the left edge. A divider follows every tab but the last, using the
 * colorizer's colours or the defaults.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Colours for the indicator under the selected tab and the divider after each tab. */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
    private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;

    private final TabStrip strip;
    private ViewPager viewPager;
    private TabColorizer colorizer;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        colorizer = tabColorizer;
        strip.invalidate();
    }

    /** Builds one tab per page of the pager's adapter and follows the pager's page changes. */
    public void setViewPager(ViewPager pager) {
        strip.removeAllViews();
        viewPager = pager;
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                strip.moveTo(position, offset);
                scrollToTab(position, offset);
            }

            @Override
            public void onPageSelected(int position) {
                strip.moveTo(position, 0f);
                scrollToTab(position, 0f);
            }
        });
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = createTab(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // each title on one line; the strip scrolls when the titles do not fit, else shares the width
            strip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
        }
        strip.moveTo(pager.getCurrentItem(), 0f);
    }

    private TextView createTab(CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setAllCaps(true);
        tab.setMaxLines(1);
        int padding = dp(16);
        tab.setPadding(padding, padding, padding, padding);
        return tab;
    }

    private void scrollToTab(int position, float offset) {
        View tab = strip.getChildAt(position);
        if (tab != null) {
            scrollTo(tab.getLeft() + Math.round(offset * tab.getWidth()) - dp(24), 0);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** The row of tabs; draws the bottom indicator and the dividers itself. */
    private final class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private int selected;
        private float offset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        void moveTo(int position, float positionOffset) {
            selected = position;
            offset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int count = getChildCount();
            if (selected >= 0 && selected < count) {
                View tab = getChildAt(selected);
                int left = tab.getLeft();
                int right = tab.getRight();
                int color = indicatorColor(selected);
                if (offset > 0f && selected + 1 < count) {
                    View next = getChildAt(selected + 1);
                    left = Math.round(offset * next.getLeft() + (1f - offset) * left);
                    right = Math.round(offset * next.getRight() + (1f - offset) * right);
                    color = blend(indicatorColor(selected + 1), color, offset);
                }
                paint.setColor(color);
                canvas.drawRect(left, height - dp(3), right, height, paint);
            }
            int inset = height / 4;
            for (int i = 0; i < count - 1; i++) {
                View tab = getChildAt(i);
                paint.setColor(colorizer == null ? DEFAULT_DIVIDER_COLOR : colorizer.getDividerColor(i));
                canvas.drawRect(tab.getRight(), inset, tab.getRight() + Math.max(1, dp(1)), height - inset, paint);
            }
        }

        private int indicatorColor(int position) {
            return colorizer == null ? DEFAULT_INDICATOR_COLOR : colorizer.getIndicatorColor(position);
        }

        private int blend(int a, int b, float ratio) {
            float inverse = 1f - ratio;
            return Color.rgb(Math.round(Color.red(a) * ratio + Color.red(b) * inverse),
                    Math.round(Color.green(a) * ratio + Color.green(b) * inverse),
                    Math.round(Color.blue(a) * ratio + Color.blue(b) * inverse));
        }
    }
}
