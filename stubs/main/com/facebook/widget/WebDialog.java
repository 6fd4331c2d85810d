// Stand-in for the Facebook SDK (3.x) sign-in: a session opens when asked, with a token made for
// it, and grants the permissions asked; nothing reaches Facebook. Calls are logged under "Facebook".
// The requests dialog shows the message with Send and Cancel; Send completes with a request id and
// the recipients given in "to" (comma-separated), Cancel or Back with a cancellation.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.UUID;

public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final Bundle params;
    private OnCompleteListener listener;
    private boolean completed;

    private WebDialog(Context context, Bundle params) {
        super(context);
        this.params = params;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(context);
        message.setText(params.getString("message"));
        layout.addView(message);
        Button send = new Button(context);
        send.setText("Send");
        send.setOnClickListener(v -> send());
        layout.addView(send);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            complete(null, new FacebookOperationCanceledException("User canceled the request"));
            dismiss();
        });
        layout.addView(cancel);
        setContentView(layout);
        setOnCancelListener(d -> complete(null, new FacebookOperationCanceledException("User canceled the request")));
    }

    private void send() {
        Bundle values = new Bundle();
        values.putString("request", UUID.randomUUID().toString());
        String to = params.getString("to");
        if (to != null && !to.isEmpty()) {
            String[] recipients = to.split(",");
            for (int i = 0; i < recipients.length; i++) {
                values.putString("to[" + i + "]", recipients[i].trim());
            }
        }
        complete(values, null);
        dismiss();
    }

    private void complete(Bundle values, FacebookException error) {
        if (!completed && listener != null) {
            completed = true;
            listener.onComplete(values, error);
        }
    }

    public static class RequestsDialogBuilder {
        private final Context context;
        private final Bundle params;
        private OnCompleteListener listener;

        /**
         * The session is ignored here, while the SDK's builder takes the app id and access token
         * from it.
         */
        public RequestsDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.params = params;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener onCompleteListener) {
            listener = onCompleteListener;
            return this;
        }

        public WebDialog build() {
            WebDialog dialog = new WebDialog(context, params);
            dialog.listener = listener;
            return dialog;
        }
    }
}
