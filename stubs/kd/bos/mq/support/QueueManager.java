/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.mq.support;

/** Names of the platform's queues on the broker: an app's queue is named appId.queueName. */
public class QueueManager {
    private QueueManager() {
    }

    public static String getRealQueueName(String appId, String queueName) {
        return appId + "." + queueName;
    }
}
