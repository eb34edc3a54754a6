// Stand-in for the tagview library's me.kaede.tagview.OnTagClickListener.
package me.kaede.tagview;

public interface OnTagClickListener {
    void onTagClick(Tag tag, int position);
}
