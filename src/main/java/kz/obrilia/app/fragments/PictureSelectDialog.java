/*
 * Shows a cancelable list dialog that asks the user to take a photo or choose a picture and passes
 * the choice to its parent fragment. Item 0 calls takePhoto and item 1 calls choosePicture,
 * following the order of the string array; any other index does nothing.
 */
package kz.obrilia.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import kz.obrilia.app.R;
import kz.obrilia.app.interfaces.PictureSelectInterface;

public class PictureSelectDialog extends DialogFragment {

    PictureSelectInterface listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast throws ClassCastException unless the dialog is shown as a child of a fragment
        // that implements PictureSelectInterface.
        listener = (PictureSelectInterface) getParentFragment();
        setCancelable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setTitle(R.string.select_action)
                .setItems(R.array.array_select_picture, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                listener.takePhoto();
                                break;
                            case 1:
                                listener.choosePicture();
                                break;

                        }

                    }
                });
        return builder.create();
    }
}
