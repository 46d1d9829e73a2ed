/*
 * Stand-in for android.support.v7.app.c, an obfuscated support-library name (AlertDialog) that no
 * package serves. A small working replacement with only the members the screens call: the dialog is
 * the framework's android.app.AlertDialog, and c.a is its builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** Builder: collects the parts, then b() makes the dialog. */
    public static class a {

        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        /** The message. */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** The positive (OK) button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        /** The negative (Cancel) button's listener. */
        public a b(DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /** The call whose argument the obfuscation dropped; the dialog stays cancelable, its default. */
        public a a() {
            return this;
        }

        /** The content view. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** Makes the dialog. */
        public c b() {
            c dialog = new c(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveListener != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
