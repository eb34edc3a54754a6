// Stand-in for the tagview library's me.kaede.tagview.TagView: lays out its tags in wrapped rows, each
// a rounded box in the tag's colours with its text and, when deletable, a delete mark "×". A tap on a
// tag calls the OnTagClickListener; a tap on "×" removes the tag, then calls the OnTagDeleteListener.
package me.kaede.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TagView extends ViewGroup {
    private final List<Tag> tags = new ArrayList<>();
    private final float density = getResources().getDisplayMetrics().density;
    private OnTagClickListener clickListener;
    private OnTagDeleteListener deleteListener;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(Tag tag) {
        tags.add(tag);
        drawTags();
    }

    public void remove(int position) {
        tags.remove(position);
        drawTags();
    }

    /** The live list: changes show at the next drawTags(). */
    public List<Tag> getTags() {
        return tags;
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        clickListener = listener;
    }

    public void setOnTagDeleteListener(OnTagDeleteListener listener) {
        deleteListener = listener;
    }

    public void drawTags() {
        removeAllViews();
        for (final Tag tag : tags) {
            LinearLayout item = new LinearLayout(getContext());
            item.setGravity(Gravity.CENTER_VERTICAL);
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, rounded(tag.layoutColorPress));
            background.addState(new int[0], rounded(tag.layoutColor));
            item.setBackground(background);
            item.addView(label(tag.text, tag.tagTextColor));
            item.setOnClickListener(v -> {
                if (clickListener != null) clickListener.onTagClick(tag, tags.indexOf(tag));
            });
            if (tag.isDeletable) {
                TextView delete = label("\u00D7", tag.deleteIndicatorColor);
                delete.setOnClickListener(v -> {
                    int position = tags.indexOf(tag);
                    tags.remove(position);
                    drawTags();
                    if (deleteListener != null) deleteListener.onTagDeleted(tag, position);
                });
                item.addView(delete);
            }
            addView(item);
        }
    }

    private TextView label(String text, int color) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(color);
        // Every tag gets 14 sp text here and, in rounded(), a 4 dp corner radius; the tagview
        // library instead takes the text size and corner radius from fields of each Tag.
        label.setTextSize(14);
        int pad = dp(8);
        label.setPadding(pad, dp(4), pad, dp(4));
        return label;
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(4));
        return shape;
    }

    private int dp(int value) {
        return (int) (value * density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(width, resolveSize(placeChildren(width, false), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        placeChildren(right - left, true);
    }

    /** Places the tags left to right, starting a new row when one does not fit; returns the height. */
    private int placeChildren(int width, boolean layout) {
        int gap = dp(6), x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > width - getPaddingRight()) {
                x = getPaddingLeft();
                y += rowHeight + gap;
                rowHeight = 0;
            }
            if (layout) child.layout(x, y, x + w, y + h);
            x += w + gap;
            rowHeight = Math.max(rowHeight, h);
        }
        return y + rowHeight + getPaddingBottom();
    }
}
