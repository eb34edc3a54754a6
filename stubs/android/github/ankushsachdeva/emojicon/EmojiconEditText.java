// Stand-in for the emojicon library's github.ankushsachdeva.emojicon.EmojiconEditText: emoji are plain
// Unicode text, which EditText already shows.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {
    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
