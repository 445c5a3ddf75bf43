/*
 * Marks a handler method that MQConsumerConfig turns into its own subscribed consumer; runtime
 * retention keeps the marker visible to that reflective scan.
 */
package com.elriria.anno;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @category ons message listener
 **/
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface MQConsumerListener {

    String groupId();

    String topicId();

    /**
     * An empty value keeps the configured maxReconsumeTimes.
     */
    String reconsumeTimes() default "";

    MessageModel messageModel() default MessageModel.CLUSTERING;

}
