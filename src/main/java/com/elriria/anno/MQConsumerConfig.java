/*
 * Finds methods marked with MQConsumerListener on Spring component classes under a configured
 * package prefix, and starts one ONS consumer for each method. After construction, scan passes
 * each marked method, with its class's bean from the application context, to consumerActive.
 * consumerActive builds the consumer properties from configured values and the annotation,
 * subscribes to the topic and starts the client. Each started consumer goes into a shared list,
 * which shutdown walks when the bean is destroyed.
 */
package com.elriria.anno;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * @category ons consumer config
 **/
@Configuration
public class MQConsumerConfig {

    private static final Logger log = LoggerFactory.getLogger(MQConsumerConfig.class);

    @Value("${aliyun.mq.console.access.key}")
    private String accessKey;

    @Value("${aliyun.mq.console.secret.key}")
    private String secretKey;

    @Value("${aliyun.mq.console.name.srv.address}")
    private String nameSrvAddress;

    /**
     * These settings are injected as strings and placed into the consumer properties as they are;
     * the value after the colon applies when the property is absent.
     */
    @Value("${aliyun.mq.consumer.max.reconsume.times:3}")
    private String maxReconsumeTimes;
    @Value("${aliyun.mq.consumer.consume.thread.nums:5}")
    private String consumeThreadNums;

    @Value("${aliyun.mq.consumer.consume.timeout:3}")
    private String consumeTimeout;

    @Autowired
    private Environment environment;

    @Value("${aliyun.mq.consumer.reflectionsPrefix}")
    private String reflectionsPrefix;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * consumerActive appends to this after each successful start, and shutdown reads it.
     */
    private final List<Consumer> consumers = new ArrayList<>();

    /**
     * scan @Component classes for methods with @MQConsumerListener to init consumer clients
     */
    @PostConstruct
    private void scan() {
        Reflections reflections = new Reflections(reflectionsPrefix);
        Set<Class<?>> classes = reflections.getTypesAnnotatedWith(Component.class);
        // The peek steps run only because each stream ends in collect; the collected lists are
        // thrown away.
        classes.stream().peek(c -> {
            // Only methods declared on the class itself are checked, not inherited ones.
            Method[] methods = c.getDeclaredMethods();
            // getBean runs once per marked method, so a class with two listeners gives two
            // consumers that call the same bean.
            Arrays.stream(methods)
                    .filter(m -> m.isAnnotationPresent(MQConsumerListener.class))
                    .peek(m -> consumerActive(m, applicationContext.getBean(c))).collect(Collectors.toList());
        }).collect(Collectors.toList());

    }

    /**
     * init a consumer client
     *
     * @param method method with @MQConsumerListener
     * @param obj    handler
     */
    private void consumerActive(Method method, Object obj) {
        MQConsumerListener annotation = method.getAnnotation(MQConsumerListener.class);

        Properties properties = new Properties();
        // Placeholders in the annotation value are replaced from the Environment; unresolvable
        // ones stay as written.
        String groupId = environment.resolvePlaceholders(annotation.groupId());
        properties.put("GROUP_ID", groupId);
        properties.put("AccessKey", accessKey);
        properties.put("SecretKey", secretKey);
        properties.put("NAMESRV_ADDR", nameSrvAddress);
        properties.put("maxReconsumeTimes", maxReconsumeTimes);
        properties.put("ConsumeThreadNums", consumeThreadNums);
        properties.put("consumeTimeout", consumeTimeout);
        if (annotation.messageModel() != null) {
            properties.put("MessageModel", annotation.messageModel());
        }
        // A non-empty annotation value replaces the configured one set above; for example, a
        // configured 3 and an annotation "5" give 5.
        if (!annotation.reconsumeTimes().isEmpty()) {
            properties.put("maxReconsumeTimes", annotation.reconsumeTimes());
        }
        String topicId = environment.resolvePlaceholders(annotation.topicId());

        Consumer consumer = ONSFactory.createConsumer(properties);

        // The "*" expression takes every tag on the topic; the message is the handler's only
        // argument, and the handler's return value is ignored.
        consumer.subscribe(topicId, "*", (message, consumeContext) -> {
            try {
                method.invoke(obj, message);
            } catch (IllegalAccessException e) {
                log.error("message [{}] has IllegalAccessException, reconsume times [{}]", message.getMsgID(), message.getReconsumeTimes());
                return Action.ReconsumeLater;
            } catch (InvocationTargetException e) {
                // An exception thrown inside the handler arrives wrapped here; every failure path
                // asks for later redelivery.
                log.error("message [{}] has InvocationTargetException, reconsume times [{}]", message.getMsgID(), message.getReconsumeTimes());
                return Action.ReconsumeLater;
            } catch (Exception e) {
                log.error("message [{}] has Exception, reconsume times [{}]", message.getMsgID(), message.getReconsumeTimes(), e);
                return Action.ReconsumeLater;
            }
            // Reached only when the handler returns normally, which acknowledges the message.
            return Action.CommitMessage;
        });
        // If start throws, the exception propagates out of scan and the consumer is never
        // recorded.
        consumer.start();
        consumers.add(consumer);
    }

    @PreDestroy
    private void shutdown() {
        consumers.forEach(Consumer::shutdown);
    }
}
