// Stand-in for the emojicon library's github.ankushsachdeva.emojicon.EmojiconGridView: a grid of the
// emoji faces U+1F600 to U+1F637; a tap hands the emoji to the popup's OnEmojiconClickedListener.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 * Shows one fixed page of 56 faces. The emojicon library's grid instead shows the emoji it is
 * given for one category, along with recents.
 */
public class EmojiconGridView extends GridView {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    EmojiconGridView(Context context, final EmojiconsPopup popup) {
        super(context);
        final List<String> emoji = new ArrayList<>();
        for (int codePoint = 0x1F600; codePoint <= 0x1F637; codePoint++) {
            emoji.add(new String(Character.toChars(codePoint)));
        }
        setNumColumns(8);
        setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, emoji) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = (TextView) super.getView(position, convertView, parent);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(24);
                return cell;
            }
        });
        setOnItemClickListener((parent, view, position, id) -> {
            if (popup.emojiconClickedListener != null) {
                popup.emojiconClickedListener.onEmojiconClicked(new Emojicon(emoji.get(position)));
            }
        });
    }
}
