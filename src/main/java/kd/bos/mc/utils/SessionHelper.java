package kd.bos.mc.utils;

import kd.bos.context.RequestContext;

/** The console user's session, as the request context carries it. */
public class SessionHelper {

    private SessionHelper() {
    }

    /** Ends the user's session: the current request no longer carries that user. */
    public static void logoff(long userId) {
        RequestContext rc = RequestContext.get();
        if (rc != null && String.valueOf(userId).equals(rc.getUserId())) {
            rc.setUserId(null);
        }
    }
}
