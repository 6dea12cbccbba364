/*
 * Holds value types for parts of an environment's configuration. MQConfig carries one message
 * queue's settings, fixed at construction and read back through getters.
 */
package kd.bos.mc.utils;

/**
 * An environment's configuration, part by part.
 */
public class EnvironmentConfigHelper {

    /**
     * Only static members and nested types, so no instances.
     */
    private EnvironmentConfigHelper() {
    }

    /**
     * The message queue an environment uses: the broker type (rabbitmq, ...), its address, virtual
     * host and account.
     */
    public static class MQConfig {
        private final String type;
        private final String ip;
        private final int port;
        private final String vhost;
        private final String user;
        private final String psd;

        /**
         * Takes the values in field order and stores them unchecked, so nulls and any port number
         * pass through as given. The final fields keep an MQConfig unchanged afterwards.
         */
        public MQConfig(String type, String ip, int port, String vhost, String user, String psd) {
            this.type = type;
            this.ip = ip;
            this.port = port;
            this.vhost = vhost;
            this.user = user;
            this.psd = psd;
        }

        public String getType() {
            return type;
        }

        public String getIp() {
            return ip;
        }

        public int getPort() {
            return port;
        }

        public String getVhost() {
            return vhost;
        }

        public String getUser() {
            return user;
        }

        public String getPsd() {
            return psd;
        }
    }
}
