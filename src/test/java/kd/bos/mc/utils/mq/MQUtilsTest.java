/*
 * Checks MQUtils.testConnect against a RabbitBroker that is started once for the class and stopped
 * after it. With a good rabbitmq config, the test message must land on the real queue name for
 * demo/demo_queue. A wrong password or an unknown virtual host must fail with a RuntimeException
 * whose message begins with the MQ connection error text.
 */
package kd.bos.mc.utils.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rabbitmq.client.AuthenticationFailureException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;

import kd.bos.mc.utils.EnvironmentConfigHelper.MQConfig;
import kd.bos.mq.support.QueueManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MQUtilsTest {
    private static RabbitBroker broker;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new RabbitBroker();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.close();
    }

    @Test
    public void testConnectPublishesTheTestMessageOnTheBroker() throws Exception {
        MQConfig config = new MQConfig("rabbitmq", "127.0.0.1", broker.port, "/", "guest", "guest");
        String queue = QueueManager.getRealQueueName("demo", "demo_queue");
        try (Connection c = MQUtils.getConnection(config); Channel ch = c.createChannel()) {
            // The queue is declared non-durable and auto-deleting before testConnect, so the
            // published message has a queue to land in.
            ch.queueDeclare(queue, false, false, true, null);
            MQUtils.testConnect(config);
            // Takes one message with auto-ack. If nothing had been published, got would be null
            // and getBody would fail the test.
            GetResponse got = ch.basicGet(queue, true);
            assertEquals("speed test", new String(got.getBody()));
        }
    }

    @Test
    public void otherTypesAreNotCheckedAndBadSettingsFail() {
        // nothing listens there, yet a non-rabbitmq type returns at once
        MQUtils.testConnect(new MQConfig("kafka", "127.0.0.1", 1, "/", "guest", "guest"));
        try {
            MQUtils.testConnect(new MQConfig("rabbitmq", "127.0.0.1", broker.port, "/", "guest", "wrong"));
            fail("wrong password accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("MQ测试连接异常"));
            // The broker's login refusal is kept as the cause.
            assertTrue(e.getCause() instanceof AuthenticationFailureException);
        }
        try {
            MQUtils.testConnect(new MQConfig("rabbitmq", "127.0.0.1", broker.port, "/novhost", "guest", "guest"));
            fail("unknown virtual host accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("MQ测试连接异常"));
        }
    }
}
