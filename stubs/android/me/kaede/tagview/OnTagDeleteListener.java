// Stand-in for the tagview library's me.kaede.tagview.OnTagDeleteListener: called after TagView has
// removed the tag, with the position it had.
package me.kaede.tagview;

public interface OnTagDeleteListener {
    void onTagDeleted(Tag tag, int position);
}
