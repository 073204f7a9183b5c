/*
 * Holds one favorite_info row, a numeric id and a channel id string, written and read by
 * FavoriteDaoImpl.
 */
package app.data.local;

public class FavoriteInfo {
    private int id;

    private String channelId;


    public String getChannelId() {
        return channelId;
    }

    public int getId() {
        return id;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setId(int id) {
        this.id = id;
    }
}
