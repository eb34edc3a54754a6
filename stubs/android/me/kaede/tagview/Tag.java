// Stand-in for the tagview library's me.kaede.tagview.Tag: text and colours of one tag of a TagView
// (the id is not kept: nothing reads it).
package me.kaede.tagview;

import android.graphics.Color;

public class Tag {
    final String text;
    public int tagTextColor = Color.WHITE;
    public int layoutColor = 0xFF3F7FBF;
    public int layoutColorPress = 0xFF2A5A8A;
    public int deleteIndicatorColor = Color.WHITE;
    public boolean isDeletable = true;

    public Tag(int id, String text) {
        this.text = text;
    }
}
