/*
 * Starts a local RocketMQ broker, publishes four messages on the topics delivery, retry and
 * broadcast, then builds a Spring context from MQConsumerConfig and Handlers so that each
 * annotated handler method consumes its topic. Handlers push what they receive into static queues,
 * and the tests poll those queues or read the broker's consumer registry and message store. Every
 * test shares the one broker, consumer set and batch of messages created once in start.
 */
package com.elriria.anno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;
import com.elriria.stub.MQServerStub;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.broker.client.ConsumerGroupInfo;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

public class MQConsumerConfigTest {

    /**
     * Handlers add on consumer threads and tests poll with timeouts; both queues are unbounded, so
     * add never blocks a consumer.
     */
    static final BlockingQueue<Message> delivered = new LinkedBlockingQueue<>(), failed = new LinkedBlockingQueue<>();
    static BrokerController broker;

    @Component
    @PropertySource("classpath:example.properties")
    public static class Handlers {

        /**
         * start sets test.topic to delivery, so the tests look for the group GID_delivery on topic
         * delivery.
         */
        @MQConsumerListener(groupId = "GID_${test.topic}", topicId = "${test.topic}")
        public void deliver(Message message) {
            delivered.add(message);
        }

        @MQConsumerListener(groupId = "GID_retry", topicId = "retry")
        public void fail(Message message) {
            failed.add(message);
            // Recording before throwing lets a test see both the first delivery and the redelivery
            // of the same message.
            throw new IllegalStateException("handler fails");
        }

        /**
         * The empty body is enough: this listener exists so its group registers with the
         * broadcasting model.
         */
        @MQConsumerListener(groupId = "GID_broadcast", topicId = "broadcast", messageModel = MessageModel.BROADCASTING)
        public void broadcast(Message message) {
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        broker = MQServerStub.start();
        System.setProperty("aliyun.mq.consumer.reflectionsPrefix", "com.elriria.anno");
        // Spring's environment includes system properties, so both must be set before the context
        // is built below.
        System.setProperty("test.topic", "delivery");
        Properties properties = new Properties();
        properties.put(PropertyKeyConst.AccessKey, "test");
        properties.put(PropertyKeyConst.SecretKey, "test");
        // Matches the name server port opened by MQServerStub.
        properties.put(PropertyKeyConst.NAMESRV_ADDR, "127.0.0.1:9876");
        Producer producer = ONSFactory.createProducer(properties);
        producer.start();
        // sent first: a topic is created by its first message, and a consumer looks up its route at start
        producer.send(new Message("delivery", "A", "a".getBytes()));
        // Two tags on one topic; the delivery test expects both bodies, so that listener must
        // receive every tag.
        producer.send(new Message("delivery", "B", "b".getBytes()));
        producer.send(new Message("retry", "A", "x".getBytes()));
        producer.send(new Message("broadcast", "A", "y".getBytes()));
        // Building the context is what starts the consumers; no reference to it is kept.
        new AnnotationConfigApplicationContext(MQConsumerConfig.class, Handlers.class);
    }

    static ConsumerGroupInfo group(String name) {
        return broker.getConsumerManager().getConsumerGroupInfo(name);
    }

    @Test
    public void startsAConsumerWithResolvedGroupAndTopic() {
        // A subscription under GID_delivery shows the placeholder in groupId was resolved.
        assertNotNull(group("GID_delivery").findSubscriptionData("delivery"));
        assertNotNull(group("GID_retry").findSubscriptionData("retry"));
    }

    @Test
    public void deliversEveryTagAndCommits() throws Exception {
        Set<String> bodies = new HashSet<>();
        // Arrival order is not fixed, so bodies are compared as a set; poll gives null after 60
        // seconds, which fails the test with a NullPointerException.
        bodies.add(new String(delivered.poll(60, TimeUnit.SECONDS).getBody()));
        bodies.add(new String(delivered.poll(60, TimeUnit.SECONDS).getBody()));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), bodies);
        // a message that is not committed comes back through the group's retry topic after a second
        Thread.sleep(3000);
        // Three seconds exceeds the one-second redelivery delay, so an offset of 0 in queue 0
        // means nothing was sent back for retry.
        assertEquals(0, broker.getMessageStore().getMaxOffsetInQueue("%RETRY%GID_delivery", 0));
    }

    @Test
    public void redeliversWhenTheHandlerThrows() throws Exception {
        Message first = failed.poll(60, TimeUnit.SECONDS);
        // The longer wait covers the retry delay; a redelivery keeps the message ID and raises the
        // reconsume count by one.
        Message again = failed.poll(90, TimeUnit.SECONDS);
        assertEquals(first.getMsgID(), again.getMsgID());
        assertEquals(first.getReconsumeTimes() + 1, again.getReconsumeTimes());
    }

    @Test
    public void passesTheMessageModelToTheServer() {
        // The broker returns its own MessageModel enum, not the shaded one used in the annotation,
        // so names are compared; delivery sets no model and is expected to be clustering.
        assertEquals("BROADCASTING", group("GID_broadcast").getMessageModel().name());
        assertEquals("CLUSTERING", group("GID_delivery").getMessageModel().name());
    }
}
