/*
 * Declares the favorite-channel operations: add a row, remove rows by channel id, and read channel
 * ids or whole rows back.
 */
package app.data.local;

import java.util.List;

public interface FavoriteDao {
    void insert(FavoriteInfo favorite);

    void deleteByChannelId(String channelId);

    List<String> getAllChannelIds();

    List<FavoriteInfo> getByChannelId(String channelId);

}
