package com.ixvidex.rider.client.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Shares a text message and a URL through the system share sheet. Build it with Builder.
 */
public class Shareable {

    private Context mContext;
    private String mMessage;
    private String mUrl;

    private Shareable(Builder builder) {
        mContext = builder.context;
        mMessage = builder.message;
        mUrl = builder.url;
    }

    /**
     * Opens the share sheet with the message and, on its own line, the URL. A null or empty URL
     * sends the message alone.
     */
    public void share() {
        String text = mMessage != null ? mMessage : "";
        if (mUrl != null && !mUrl.isEmpty()) {
            text = text.isEmpty() ? mUrl : text + "\n" + mUrl;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        Intent chooser = Intent.createChooser(intent, "Compartir con");
        mContext.startActivity(chooser);
    }

    public static class Builder {
        private Context context;
        private String message;
        private String url;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Channel 0, the only one the app uses, leaves the choice of app to the share sheet. No
         * other channel is defined, so share() opens the sheet whatever the value.
         */
        public Builder socialChannel(int socialChannel) {
            return this;
        }

        public Shareable build() {
            return new Shareable(this);
        }
    }
}
