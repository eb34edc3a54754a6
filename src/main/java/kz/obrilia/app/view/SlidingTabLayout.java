package kz.obrilia.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tabs for a ViewPager: one tab per page, titled by the adapter's getPageTitle. An indicator under
 * the current tab follows the pager's scroll, dividers separate the tabs, and a tap on a tab opens
 * its page. Both colours come from the TabColorizer; without one nothing is drawn.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final TabStrip mTabStrip;
    private TabColorizer mTabColorizer;
    private ViewPager mViewPager;
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            moveTo(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // A jump without a drag (a tab tap, setCurrentItem) reports no scroll while idle.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                moveTo(position, 0f);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Few tabs share the whole width; many tabs scroll.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabColorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    /**
     * Builds the tabs from the pager's adapter as it is now; call again after the page count or
     * titles change.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mViewPager = viewPager;
        mTabStrip.removeAllViews();
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        viewPager.addOnPageChangeListener(mPageListener);

        PagerAdapter adapter = viewPager.getAdapter();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setPadding(padding, 0, padding, 0);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        moveTo(viewPager.getCurrentItem(), 0f);
    }

    private void moveTo(int position, float offset) {
        mTabStrip.position = position;
        mTabStrip.offset = offset;
        mTabStrip.invalidate();
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            // Keeps the current tab in the middle of the strip while it scrolls.
            scrollTo(tab.getLeft() + Math.round(offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    private class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private final int mIndicatorHeight;
        private final int mDividerWidth;
        int position;
        float offset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            mIndicatorHeight = (int) (3 * density);
            mDividerWidth = Math.max(1, (int) density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(position);
            if (mTabColorizer == null || tab == null) {
                return;
            }
            int height = getHeight();
            for (int i = 0; i < getChildCount() - 1; i++) {
                int right = getChildAt(i).getRight();
                mPaint.setColor(mTabColorizer.getDividerColor(i));
                canvas.drawRect(right, height / 4, right + mDividerWidth, height - height / 4, mPaint);
            }

            // Between two pages the indicator spans the matching share of both tabs.
            int left = tab.getLeft();
            int right = tab.getRight();
            int colorPosition = position;
            View next = getChildAt(position + 1);
            if (offset > 0f && next != null) {
                left += Math.round(offset * (next.getLeft() - left));
                right += Math.round(offset * (next.getRight() - right));
                if (offset > 0.5f) {
                    colorPosition++;
                }
            }
            mPaint.setColor(mTabColorizer.getIndicatorColor(colorPosition));
            canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);
        }
    }
}
