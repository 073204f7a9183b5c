/*
 * Holds the display options for an emote: its text, its tags, and its subscriber, animated,
 * zero-width and highlighted flags. Only Builder can set them. The constructor copies each builder
 * field, so later builder calls do not change an instance already built. The tags array, however,
 * is the same array that was passed to the builder.
 */
package app.chat;

public class EmoteSettings {

    private String text;
    private String[] tags;
    private boolean subscriber = false;
    private boolean animated = false;
    private boolean zeroWidth = false;
    private boolean highlighted = false;

    /**
     * Private, so build() is the only way to create an instance. Unset flags stay false, and unset
     * text and tags stay null.
     */
    private EmoteSettings(Builder builder) {
        text = Builder.readText(builder);
        tags = Builder.readTags(builder);
        subscriber = Builder.readSubscriber(builder);
        animated = Builder.readAnimated(builder);
        zeroWidth = Builder.readZeroWidth(builder);
        highlighted = Builder.readHighlighted(builder);
    }

    public boolean isZeroWidth() {
        return zeroWidth;
    }

    public boolean isAnimated() {
        return animated;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isSubscriber() {
        return subscriber;
    }

    public String[] getTags() {
        return tags;
    }

    public String getText() {
        return text;
    }

    /**
     * Each setter returns the same builder so that calls can chain. One builder can build several
     * instances that share the values set so far.
     */
    public static class Builder {
        private String text;
        private String[] tags;
        private boolean subscriber = false;
        private boolean animated = false;
        private boolean zeroWidth = false;
        private boolean highlighted = false;

        /**
         * The outer constructor copies the builder's private fields through these static readers.
         */
        static boolean readZeroWidth(Builder builder) {
            return builder.zeroWidth;
        }

        static boolean readAnimated(Builder builder) {
            return builder.animated;
        }

        static boolean readHighlighted(Builder builder) {
            return builder.highlighted;
        }

        static boolean readSubscriber(Builder builder) {
            return builder.subscriber;
        }

        static String[] readTags(Builder builder) {
            return builder.tags;
        }

        static String readText(Builder builder) {
            return builder.text;
        }

        public Builder zeroWidth(boolean k) {
            zeroWidth = k;
            return this;
        }

        public Builder animated(boolean k) {
            animated = k;
            return this;
        }

        public Builder highlighted(boolean k) {
            highlighted = k;
            return this;
        }

        public Builder subscriber(boolean k) {
            subscriber = k;
            return this;
        }

        public Builder tags(String[] k) {
            tags = k;
            return this;
        }

        public Builder text(String k) {
            text = k;
            return this;
        }

        public EmoteSettings build() {
            return new EmoteSettings(this);
        }
    }
}
