/*
 * Tests whether a RabbitMQ broker named in an environment config accepts a connection, and opens
 * connections from that config or from explicit settings. testConnect gets its connection through
 * getConnection and closes it itself.
 */
package kd.bos.mc.utils.mq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.EnvironmentConfigHelper;
import kd.bos.mq.support.QueueManager;

import org.slf4j.Logger;

/**
 * mq工具类
 */
public class MQUtils {
    private static final Logger logger = LoggerBuilder.getLogger(MQUtils.class);

    public static void testConnect(EnvironmentConfigHelper.MQConfig mqConfig) {
        // Other broker types return without any check, so no exception here does not mean they
        // were verified.
        if (!"rabbitmq".equals(mqConfig.getType())) {
            logger.info("mq类型非rabbit mq, 不做校验");
            return;
        }

        try (Connection connection = getConnection(mqConfig)) {
            try (Channel channel = connection.createChannel()) {
                String queueName = QueueManager.getRealQueueName("demo", "demo_queue");
                // Reaching this publish on the default exchange shows the connection and a channel
                // were opened with the given settings.
                channel.basicPublish("", queueName, null, "speed test".getBytes());
            }
        } catch (Exception e) {
            logger.error("mq test connect error", e);
            // Any failure, such as bad credentials or a timeout, becomes a RuntimeException whose
            // message adds the cause's message to the localized prefix.
            throw new RuntimeException(ResManager.loadKDString("MQ测试连接异常", "MQUtils_0", "bos-mc-core") + e.getMessage(), e);
        }
    }

    public static Connection getConnection(EnvironmentConfigHelper.MQConfig mqConfig) throws IOException, TimeoutException {
        return getConnection(mqConfig.getIp(), mqConfig.getPort(), mqConfig.getVhost(), mqConfig.getUser(), mqConfig.getPsd());
    }

    public static Connection getConnection(String host, int port, String vHost, String userName, String password) throws IOException, TimeoutException {
        // Each call makes a new factory and connection, and the caller owns the connection and
        // must close it.
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setPort(port);
        factory.setVirtualHost(vHost);
        factory.setUsername(userName);
        factory.setPassword(password);
        return factory.newConnection();
    }
}
