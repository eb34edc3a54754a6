// Stand-in for the emojicon library's github.ankushsachdeva.emojicon.EmojiconTextView: emoji are plain
// Unicode text, which TextView already shows.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {
    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
