/*
 * Shared maps of joined users, published services and pending query results sit behind
 * synchronized binder methods. User ids and service ids come from one counter starting at 1, so 0
 * names neither. publish answers 0 for a user that is not joined and replaces the entry for an
 * endpoint it already holds. query queues copies for each user, which getQueryResult then polls.
 */
package inc.mtk.wifip2p;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.mediatek.WifiContactSync.ContactSyncConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/*
 * Stand-in for the phone's WSD system service, another program on the phone (not the app). It
 * keeps the joined users and the services they publish, answers queries by scope and type, and
 * sends the broadcasts the app listens for. The start binds it to the intent action
 * inc.mtk.wifip2p.IWsd, as the phone's system would.
 */
public class WsdService extends Service {

    private static class Published {
        int id;
        int userId;
        QueryInfo info;
    }

    private int mLastId = 0;
    private final Set<Integer> mUsers = new HashSet<Integer>();
    // Published services by endpoint
    private final Map<String, Published> mServices = new LinkedHashMap<String, Published>();
    // Query matches waiting for each user
    private final Map<Integer, Queue<QueryInfo>> mResults = new HashMap<Integer, Queue<QueryInfo>>();

    private final IWsdsrv.Stub mBinder = new IWsdsrv.Stub() {
        public synchronized int usrJoin() {
            mUsers.add(++mLastId);
            return mLastId;
        }

        public synchronized void usrLeave(int userId) {
            mUsers.remove(userId);
            mResults.remove(userId);
            mServices.values().removeIf(p -> p.userId == userId);
        }

        public synchronized int publish(QueryInfo info, int userId) {
            if (!mUsers.contains(userId)) {
                return 0;
            }
            Published p = mServices.get(info.getmEndp());
            if (p == null) {
                p = new Published();
                p.id = ++mLastId;
                mServices.put(info.getmEndp(), p);
                sendBroadcast(new Intent(ContactSyncConfig.ACTION_NEW_SERVICE_IND));
            }
            p.userId = userId;
            p.info = copy(info);
            sendBroadcast(new Intent(ContactSyncConfig.ACTION_PUBLISH_OVER));
            return p.id;
        }

        public synchronized int removeservice(int serviceId, int userId) {
            boolean removed = mServices.values().removeIf(
                p -> p.id == serviceId && p.userId == userId);
            return removed ? 0 : -1;
        }

        public synchronized void query(QueryInfo info, int userId) {
            for (Published p : mServices.values()) {
                if (p.info.getmSScope().equals(info.getmSScope())
                    && p.info.getmType().equals(info.getmType())) {
                    mResults.computeIfAbsent(userId, u -> new ArrayDeque<QueryInfo>()).add(copy(p.info));
                    sendBroadcast(new Intent(ContactSyncConfig.ACTION_GET_SERVICE)
                        .putExtra(ContactSyncConfig.EXTDATA_GET_SERVICE, userId));
                }
            }
            sendBroadcast(new Intent(ContactSyncConfig.ACTION_QUERY_OVER));
        }

        public synchronized QueryInfo getQueryResult(int userId) {
            Queue<QueryInfo> results = mResults.get(userId);
            return results == null ? null : results.poll();
        }

        public synchronized QueryInfo[] syncServices() {
            List<QueryInfo> all = new ArrayList<QueryInfo>();
            for (Published p : mServices.values()) {
                all.add(copy(p.info));
            }
            return all.toArray(new QueryInfo[0]);
        }
    };

    /** What crosses the binder is a copy, as between two programs. */
    private static QueryInfo copy(QueryInfo info) {
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        QueryInfo copy = QueryInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
