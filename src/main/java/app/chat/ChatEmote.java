/*
 * Holds one chat emote: its id, display name, provider and image state. It is built through the
 * nested EmoteBuilder, and callers later fill in a Drawable or GifDrawable and the loaded flag.
 * getUrl derives the image address from the provider: Twitch and BTTV addresses are assembled from
 * the id and a scale of 2, while FFZ and 7TV use the url given to the builder. The builder's
 * variant list is handed over by reference, so addVariant grows that same list.
 */
package app.chat;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

public class ChatEmote
{
    private String emoteId;
    private String name;
    private String url;
    /**
     * Not set by the builder; it stays null until setDrawable is called.
     */
    private Drawable drawable;
    private EmoteProvider provider;
    private boolean active;
    private List<String> variants;
    private Bitmap bitmap;
    private boolean loaded;
    private boolean sticky;
    private GifDrawable gifDrawable;
    /**
     * Both scales start at 2 and feed only getUrl, which writes them as 2x in the BTTV path and
     * 2.0 in the Twitch path.
     */
    private int bttvScale = 2;
    private int twitchScale = 2;

    /**
     * The builder's bitmap field carries the id from setId, and its id field carries the name from
     * setName, so emoteId and name end up as those two methods set them.
     */
    private ChatEmote(EmoteBuilder builder) {
        emoteId=builder.bitmap;
        name=builder.id;
        url=builder.url;
        provider=builder.provider;
        active=builder.active;
        bitmap=builder.bitmapHolder;
        variants=builder.variants;
        loaded=builder.loaded;
        sticky=builder.sticky;
    }

    /**
     * Does nothing when setVariants(null) was given to the builder; otherwise it appends to the
     * same list object the builder held.
     */
    public void addVariant(String variant)
    {
        if (variants != null)
            variants.add(variant);
    }

    /**
     * A Twitch emote with id 25 yields a path ending in 25/default/dark/2.0, and a BTTV one ends
     * in 25/2x; a null provider makes the switch throw NullPointerException.
     */
    public String getUrl(){
        switch (provider){
            case TWITCH:
                return "https://static-cdn.jtvnw.net/emoticons/v2/"+ emoteId+ "/default/dark/"+twitchScale+".0";
            case SEVEN_TV:
            case FFZ:
                return url;
            case BTTV:
                return "https://cdn.betterttv.net/emote/" + emoteId + "/" + bttvScale + "x";
            default:
                return null;
        }
    }

    public enum EmoteProvider{
        BTTV,
        FFZ,
        TWITCH,
        SEVEN_TV
    }

    public Drawable getDrawable()
    {
        return drawable;
    }

    public String getEmoteId()
    {
        return emoteId;
    }

    public List<String> getVariants()
    {
        return variants;
    }

    public GifDrawable getGifDrawable()
    {
        return gifDrawable;
    }

    public String getName()
    {
        return name;
    }

    public EmoteProvider getProvider()
    {
        return provider;
    }

    public boolean isLoaded(){
        return loaded;
    }
    public boolean isActive(){ return active;}
    public boolean isSticky(){return sticky;}

    public void setDrawable(Drawable dr){
        drawable = dr;
    }
    public void setGifDrawable(GifDrawable gDrawable){
        gifDrawable = gDrawable;
    }
    /**
     * The builder's setActive also seeds this flag, so an active emote starts out loaded.
     */
    public void setLoaded(boolean load){
        loaded = load;
    }
    public void setActive(boolean a){
        active = a;
    }

    public static class EmoteBuilder{
        private String url;
        private String id;
        private EmoteProvider provider;
        private boolean active=false;
        private String bitmap;
        private List<String> variants=new ArrayList<>();
        private Bitmap bitmapHolder;
        private boolean loaded;
        private boolean sticky;

        public EmoteBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public EmoteBuilder setId(String id) {
            this.bitmap = id;
            return this;
        }

        public EmoteBuilder setName(String name) {
            this.id = name;
            return this;
        }

        public EmoteBuilder setProvider(EmoteProvider provider) {
            this.provider = provider;
            return this;
        }

        /**
         * Also sets loaded to the same value, so a setLoaded call made earlier is overwritten,
         * while one made later wins.
         */
        public EmoteBuilder setActive(boolean active) {
            this.active = active;
            loaded = active;
            return this;
        }
        public ChatEmote build(){
            return new ChatEmote(this);
        }

        public EmoteBuilder setLoaded(boolean loaded) {
            this.loaded = loaded;
            return this;
        }

        public EmoteBuilder setSticky(boolean sticky) {
            this.sticky = sticky;
            return this;
        }

        /**
         * The list is kept by reference, not copied, and passing null here turns addVariant into a
         * no-op.
         */
        public EmoteBuilder setVariants(List<String> variants) {
            this.variants = variants;
            return this;
        }
    }
}
