/*
 * Example program in which the annotated onMessage consumes the configured topic and prints each
 * body, while main publishes each command-line argument on that same topic with the tag example.
 * Credentials, name server address and topic all come from the Spring environment filled from
 * example.properties.
 */
package com.elriria.example;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.elriria.anno.MQConsumerConfig;
import com.elriria.anno.MQConsumerListener;

import java.util.Properties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * @category example application: consumes example.topic, and publishes each argument on it
 **/
@Component
@PropertySource("classpath:example.properties")
public class Example {

    /**
     * Both placeholders are resolved from example.properties, loaded through the class's
     * PropertySource.
     */
    @MQConsumerListener(groupId = "${example.group}", topicId = "${example.topic}")
    public void onMessage(Message message) {
        System.out.println("received: " + new String(message.getBody()));
    }

    public static void main(String[] args) {
        // Creating the context starts the consumer; its environment then supplies the producer
        // settings below.
        Environment environment = new AnnotationConfigApplicationContext(MQConsumerConfig.class, Example.class).getEnvironment();
        Properties properties = new Properties();
        properties.put(PropertyKeyConst.AccessKey, environment.getProperty("aliyun.mq.console.access.key"));
        properties.put(PropertyKeyConst.SecretKey, environment.getProperty("aliyun.mq.console.secret.key"));
        properties.put(PropertyKeyConst.NAMESRV_ADDR, environment.getProperty("aliyun.mq.console.name.srv.address"));
        Producer producer = ONSFactory.createProducer(properties);
        producer.start();
        // With no arguments nothing is sent and only the consumer runs; each word is sent as bytes
        // in the platform's default charset.
        for (String word : args) {
            producer.send(new Message(environment.getProperty("example.topic"), "example", word.getBytes()));
        }
    }
}
