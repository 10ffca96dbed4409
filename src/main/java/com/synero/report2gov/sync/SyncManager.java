/*
 * Pulls request and activity updates changed since the profile's last-update timestamp, writes
 * them into the user database, and returns the server's update object. The one-argument overload
 * always asks for the stored timestamp to be advanced; the two-argument form lets callers skip
 * that. The database handle is closed on both success and failure, so an ApiException reaches the
 * caller with nothing returned.
 */
package com.synero.report2gov.sync;

import android.content.Context;

import com.am.api.ApiException;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.api.contracts.ActivityObject;
import com.synero.report2gov.api.contracts.RequestObject;
import com.synero.report2gov.api.contracts.RequestUpdateObject;
import com.synero.report2gov.model.Request;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserDataDb;
import com.synero.report2gov.objects.UserProfile;
import com.synero.report2gov.utils.UiUtils;

public class SyncManager {

    public static RequestUpdateObject pullRequests(Context context) throws ApiException {
        return pullRequests(context,true);
    }

    public static RequestUpdateObject pullRequests(Context context,boolean updateTimestamp) throws ApiException {

        UserProfile userProfile = SessionManager.getInstance(context).getUserProfile();
        UserDataDb userDataDb = SessionManager.getInstance(context).GetUserDataDb();

        RequestUpdateObject updates;

        try {

            long maxTs = 0L;
            long startTs = System.currentTimeMillis();
            long lastUpdateTs = userProfile.getLastUpdateTimestamp();

            // startTs was read before this call, so a timestamp saved later is never later than
            // the moment the pull began.
            updates = AggregatorApiClient.getInstance(context).pullRequestUpdates(lastUpdateTs);
            Request.LocalStatus initalStatus;
            // A first pull (timestamp 0) stores every request as submitted rather than unread.
            if(lastUpdateTs == 0) initalStatus = Request.LocalStatus.submitted;
            else initalStatus = Request.LocalStatus.unread;
            for (RequestObject reqest : updates.requests) {
                if("".equals(reqest.rawLocation)) {
                    reqest.rawLocation = UiUtils.formatAddress(reqest.state,reqest.city,reqest.street,reqest.streetNum);
                }
                long lastRead =userDataDb.getRequestReadByServerId(reqest.requestId);
                // A request read locally after the previous pull is stored as submitted,
                // overriding unread.
                userDataDb.updateRequestFromServer(reqest,lastRead > lastUpdateTs?Request.LocalStatus.submitted:initalStatus);
                // maxTs ends positive only if some request has a positive lastModified; a pull
                // with no requests leaves it at 0.
                if (reqest.lastModified >= maxTs) {
                    maxTs = reqest.lastModified;
                }
            }

            for (ActivityObject activity : updates.activities) {
               userDataDb.updateActivityFromServer(activity);
            }

            // For example, with lastUpdateTs 1000, startTs 5000 and one request modified at 4000,
            // the timestamp becomes 5000.
            if (maxTs > 0 && startTs > lastUpdateTs) {
                //server updates arrived and startTs is after the previous pull

                if(updateTimestamp) {
                    userProfile.setLastUpdateTimestamp(startTs);
                }
            }
        } finally {
            userDataDb.close();
        }
        return updates;
    }

}
