/*
 * Builds an AlertDialog around a single-line EditText. On OK it sends the text, possibly empty, to
 * the listener that getListener finds at click time. Cancel sends nothing.
 */
package kz.obrilia.app.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import kz.obrilia.app.R;

/**
 * Asks for a title, prefilled from the "key_title" argument when given. The entered text goes to
 * the parent fragment when it implements EditTitleDialogListener, otherwise to the activity.
 */
public class EditTitleDialogFragment extends DialogFragment {

    public static final String KEY_TITLE = "key_title";

    public interface EditTitleDialogListener {
        void onFinishEditDialog(String inputText);
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, so input must
     * come through the arguments.
     */
    public EditTitleDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText etTitle = new EditText(getActivity());
        etTitle.setSingleLine(true);
        etTitle.setHint(R.string.edit_title_hint);
        Bundle args = getArguments();
        if (args != null && args.getString(KEY_TITLE) != null) {
            etTitle.setText(args.getString(KEY_TITLE));
            // Puts the cursor after the prefilled text.
            etTitle.setSelection(etTitle.length());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.change_title)
                .setView(etTitle)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is passed untrimmed.
                        getListener().onFinishEditDialog(etTitle.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    private EditTitleDialogListener getListener() {
        Fragment parent = getParentFragment();
        // Resolved on each click, so a recreated dialog reaches the current parent or activity. If
        // neither implements the listener, the cast throws a ClassCastException.
        return (EditTitleDialogListener) (parent instanceof EditTitleDialogListener ? parent : getActivity());
    }
}
