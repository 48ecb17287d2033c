/*
 * A two-button dialog built on AlertDialog that ignores back presses and outside touches, so only
 * its buttons close it. Each show() inflates a fresh layout into the dialog window and wires both
 * buttons. Confirm only dismisses the dialog, while cancel dismisses it and then calls the
 * listener given to setCancelListener.
 */
package com.dorrivio.android.airscaleu.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.dorrivio.android.airscaleu.R;

public class OtaTipDialog {
    private AlertDialog dialog;
    private Context mContext;

    public OtaTipDialog(Context context) {
        this.mContext = context;
        dialog = new AlertDialog.Builder(context, R.style.CommonDialogTheme).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    private View.OnClickListener cancelListener;

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void show() {
        dialog.show();

        // The layout is inflated after dialog.show(), so it replaces the content the AlertDialog
        // set up while showing.
        View root = LayoutInflater.from(mContext).inflate(R.layout.ota_tip_dialog, null);

        Window window = dialog.getWindow();
        // The buttons are wired only when the window exists; without one, the dialog keeps its
        // default content.
        if (window == null) return;

        window.setContentView(root);

        root.findViewById(R.id.confirm_button).setOnClickListener((View view) -> {
            dismiss();
        });

        root.findViewById(R.id.cancel_button).setOnClickListener((View view) -> {
            // The dialog is dismissed before cancelListener runs, and a null listener simply
            // leaves the dismissal as the only effect.
            dismiss();

            if (cancelListener != null) {
                cancelListener.onClick(view);
            }
        });
    }

    public void dismiss() {
        if (dialog == null) return;
        dialog.dismiss();
    }
}
