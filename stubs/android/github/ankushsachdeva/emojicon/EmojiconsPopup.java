// Stand-in for the emojicon library's github.ankushsachdeva.emojicon.EmojiconsPopup: a PopupWindow at the
// bottom of the root view with a backspace button and a grid of emoji. setSizeForSoftKeyboard watches
// the root view's layouts: the soft keyboard counts as open when it hides more than 100 dp of the
// window; the popup then takes its height and a pending showAtBottomPending shows.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The content is one backspace button over one emoji grid. It has none of the emojicon library's
 * category tabs or recents page, and backspace does not repeat while held down.
 */
public class EmojiconsPopup extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    private final View rootView;
    private final float density;
    private boolean keyboardOpen, pendingOpen;
    private OnSoftKeyboardOpenCloseListener keyboardListener;
    private OnEmojiconBackspaceClickedListener backspaceListener;
    EmojiconGridView.OnEmojiconClickedListener emojiconClickedListener;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        density = context.getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFFEEEEEE);
        TextView backspace = new TextView(context);
        backspace.setText("\u232B");
        backspace.setTextSize(24);
        backspace.setGravity(Gravity.END);
        backspace.setPadding((int) (16 * density), (int) (4 * density), (int) (16 * density), (int) (4 * density));
        backspace.setOnClickListener(v -> {
            if (backspaceListener != null) backspaceListener.onEmojiconBackspaceClicked(v);
        });
        content.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(new EmojiconGridView(context, this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Until a keyboard has been measured.
        setHeight((int) (250 * density));
    }

    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int hidden = rootView.getRootView().getHeight() - visible.bottom;
        if (hidden > 100 * density) {
            setHeight(hidden);
            if (!keyboardOpen && keyboardListener != null) keyboardListener.onKeyboardOpen(hidden);
            keyboardOpen = true;
            if (pendingOpen) {
                pendingOpen = false;
                showAtBottom();
            }
        } else {
            if (keyboardOpen && keyboardListener != null) keyboardListener.onKeyboardClose();
            keyboardOpen = false;
        }
    }

    public boolean isKeyBoardOpen() {
        return keyboardOpen;
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /** Shows at once over an open keyboard, else when the keyboard opens. */
    public void showAtBottomPending() {
        if (keyboardOpen) {
            showAtBottom();
        } else {
            pendingOpen = true;
        }
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        keyboardListener = listener;
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        emojiconClickedListener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        backspaceListener = listener;
    }
}
