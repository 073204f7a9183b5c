/*
 * Declares the vod_info operations: lookup by broadcast id, listings, insert, update, delete and
 * clearing access times.
 */
package app.data.local;

import java.util.List;

public interface VodDao {

    VodInfo getByBroadcastId(long broadcastId);

    void clearLastAccess();

    void insert(VodInfo vodInfo);

    void update(VodInfo vodInfo);

    List<VodInfo> getLastAccessedVods();

    void delete(VodInfo vodInfo);

    List<VodInfo> getAll();
}
