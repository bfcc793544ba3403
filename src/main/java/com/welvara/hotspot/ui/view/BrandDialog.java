/*
 * Builds and shows a branded dialog from string resource ids, either as a one-button confirmation
 * or as a two-button question. One static Dialog reference tracks the dialog now shown. Showing a
 * new one first dismisses the old one, and a dismiss listener clears the reference when that same
 * dialog closes. Button clicks go to an optional MyDialogCallbackButtons, and then the dialog is
 * dismissed.
 */
package com.welvara.hotspot.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.welvara.hotspot.R;

public class BrandDialog {

    /**
     * Marker for "no negative button"; passing -1 as the negative text selects the single-button
     * confirmation layout.
     */
    private static final int EMPTY_NEGATIVE_TEXT = -1;

    /**
     * Shared by all callers, so it keeps the dialog, and the Context it was built with, until the
     * dismiss listener clears it.
     */
    private static Dialog dialog;

    public static void showConfirmationDialog(Context context, Integer title, int text, int positive, MyDialogCallbackButtons positiveCallback) {
        showQuestionDialog(context, title, text, positive, EMPTY_NEGATIVE_TEXT, positiveCallback);
    }

    public static void showQuestionDialog(Context context, Integer title, int text, int positive, int negative, MyDialogCallbackButtons callback) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        dialog = getQuestionDialog(context, title, text, positive, negative, callback);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface closed) {
                // Compares against the closed instance so that a late dismiss of an older dialog
                // does not clear the reference to a newer one.
                if (dialog == closed) {
                    dialog = null;
                }
            }
        });
        dialog.show();
    }

    public static Dialog getQuestionDialog(Context context, Integer title, int text, int positive, int negative, MyDialogCallbackButtons callback) {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_brand, null);
        FontTextView dialogTitle = v.findViewById(R.id.dialog_title);
        FontTextView dialogText = v.findViewById(R.id.dialog_text);
        FontTextView negativeButton = v.findViewById(R.id.negative_button);
        FontTextView positiveButton;
        // The two layouts use different positive button views, so the id depends on whether a
        // negative text was given.
        if (negative != EMPTY_NEGATIVE_TEXT) {
            positiveButton = v.findViewById(R.id.positive_button);
        } else {
            positiveButton = v.findViewById(R.id.positive_button_only);
        }

        if (title != null) {
            dialogTitle.setText(title);
        } else {
            dialogTitle.setVisibility(View.GONE);
        }
        dialogText.setText(text);

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses do not close it; only the button listeners below dismiss it.
        dialog.setCancelable(false);

        if (negative != EMPTY_NEGATIVE_TEXT) {
            v.findViewById(R.id.question_layout).setVisibility(View.VISIBLE);
            negativeButton.setText(negative);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Here `dialog` is the local instance, not the static field, so each button
                    // closes its own dialog; a null callback still lets it close.
                    if (callback != null) {
                        callback.onNegative(dialog);
                    }
                    dialog.dismiss();
                }
            });
        } else {
            v.findViewById(R.id.confirmation_layout).setVisibility(View.VISIBLE);
        }

        positiveButton.setText(positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onPositive(dialog);
                }
                dialog.dismiss();
            }
        });

        dialog.setContentView(v);
        return dialog;
    }

}
