/*
 * Builds and shows a cancelable information dialog from the dialog_general_info layout, with an
 * optional Lottie animation, title, body and footer texts and an OK button that closes it. The
 * dialog is returned already showing, so callers can keep it to dismiss it later.
 */
package de.dortevo.university.mobile.languageapplication.ui.notification;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.RawRes;
import androidx.appcompat.app.AlertDialog;

import com.airbnb.lottie.LottieAnimationView;

import de.dortevo.university.mobile.languageapplication.R;

public class Dialogues extends OnScreenInteraction {

    public Dialogues(Context context, final Resources resources) {
        super(context, resources);
    }

    @Override
    public Dialog info(View view, @RawRes final int rawId, final String title, final String body, final String footer) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final View inflatedView = LayoutInflater.from(context).inflate(R.layout.dialog_general_info, null);

        final LottieAnimationView animationView = inflatedView.findViewById(R.id.lottieAnimation);
        final TextView titleTextView = inflatedView.findViewById(R.id.titleTextView);
        final TextView bodyTextView = inflatedView.findViewById(R.id.bodyTextView);
        final TextView footerTextView = inflatedView.findViewById(R.id.footerTextView);
        final Button okButton = inflatedView.findViewById(R.id.okButton);

        builder.setCancelable(true);
        builder.setView(inflatedView);

        // A rawId of 0 skips the animation, leaving the animation view with the visibility the
        // layout gives it.
        if (rawId != 0) {
            animationView.setAnimation(rawId);
            animationView.setVisibility(View.VISIBLE);
        }

        titleTextView.setText(title);
        bodyTextView.setText(body);
        footerTextView.setText(footer);

        // The dialog is created before the OK listener is set because the listener needs this
        // instance to dismiss it.
        final AlertDialog dialog = builder.create();
        final Window window = dialog.getWindow();
        // getWindow can return null, so the custom background is applied only when a window
        // exists.
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.warning_alert_background);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A tap on OK does nothing once the dialog is no longer showing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();

        return dialog;
    }

}
