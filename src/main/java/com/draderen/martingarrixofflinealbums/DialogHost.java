/*
 * Static helper that builds and shows an AlertDialog holding one EditText, with both buttons
 * sharing a single click listener that reports to an OnDialogResultListener.
 */
package com.draderen.martingarrixofflinealbums;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Shows a text dialog with OK and Cancel. Each button reports the text and its button code;
 * OK also reports the text as TrackData.
 */
final class DialogHost {

    interface OnDialogResultListener {
        void onResult(TrackData trackData);

        void onResult(String text, int which);
    }

    private DialogHost() {
    }

    static AlertDialog showTextDialog(Context context, int titleId, String text, OnDialogResultListener listener) {
        final EditText input = new EditText(context);
        input.setText(text);
        // The EditText is read at click time, so the report holds what the user typed.
        DialogInterface.OnClickListener report = (dialog, which) -> {
            String entered = input.getText().toString();
            listener.onResult(entered, which);
            // OK calls onResult(text, which) first and onResult(TrackData) second, Cancel calls
            // only the first, and closing the dialog without a button reports nothing.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                listener.onResult(new TrackData(entered));
            }
        };
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setView(input)
                .setPositiveButton(android.R.string.ok, report)
                .setNegativeButton(android.R.string.cancel, report)
                .show();
    }
}
