package kz.obrilia.app.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import kz.obrilia.app.R;

/**
 * Asks to confirm the deletion of a wall record; "yes" calls the listener's deleteWallItem.
 */
public class DeleteWallItemDialogFragment extends DialogFragment {

    public interface DeleteWallItemInterface {
        void deleteWallItem();
    }

    private DeleteWallItemInterface listener;

    public static DeleteWallItemDialogFragment newInstance(DeleteWallItemInterface listener) {
        DeleteWallItemDialogFragment fragment = new DeleteWallItemDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated dialog has lost the field; the fragment that showed it through its child
        // fragment manager is the listener then.
        if (listener == null && getParentFragment() instanceof DeleteWallItemInterface) {
            listener = (DeleteWallItemInterface) getParentFragment();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.removing)
                .setMessage(R.string.delete_record_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.deleteWallItem();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
