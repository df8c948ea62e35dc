// Stand-in for Facebook sharing (facebook-common): a link with a quote to share.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Keeps only a link and a quote, both set through the builder and read back by the getters.
 */
public final class ShareLinkContent extends ShareContent {

    private final String quote;

    private ShareLinkContent(Uri contentUrl, String quote) {
        super(contentUrl);
        this.quote = quote;
    }

    public String getQuote() {
        return quote;
    }

    public static final class Builder {

        private Uri contentUrl;
        private String quote;

        public Builder setQuote(String quote) {
            this.quote = quote;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(contentUrl, quote);
        }
    }
}
