/*
 * Starts a RocketMQ name server on port 9876 and a broker on port 10911 inside the current JVM,
 * storing messages in a new temporary directory, with one redelivery delay level of one second.
 */
package com.elriria.stub;

import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * @category stand-in for the Aliyun MQ server: RocketMQ's name server (127.0.0.1:9876) and broker
 * (127.0.0.1:10911) in one JVM, storing in a fresh temp folder
 **/
public class MQServerStub {

    public static BrokerController start() throws Exception {
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, "" + MQVersion.CURRENT_VERSION);
        System.setProperty("tls.server.mode", "disabled");
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(9876);
        NamesrvController namesrv = new NamesrvController(new NamesrvConfig(), namesrvNetty);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr("127.0.0.1:9876");
        brokerConfig.setBrokerIP1("127.0.0.1");
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(10911);
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(Files.createTempDirectory("mq").toString());
        store.setStorePathCommitLog(store.getStorePathRootDir() + "/commitlog");
        // redeliveries come back after one second
        store.setMessageDelayLevel("1s");
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
        broker.initialize();
        broker.start();
        return broker;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("MQ server stand-in up on 127.0.0.1:9876");
    }
}
