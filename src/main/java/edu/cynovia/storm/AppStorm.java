package edu.cynovia.storm;

import java.util.Properties;
import java.util.UUID;

import org.apache.storm.Config;
import org.apache.storm.LocalCluster;
import org.apache.storm.generated.StormTopology;
import org.apache.storm.kafka.spout.KafkaSpout;
import org.apache.storm.kafka.spout.KafkaSpoutConfig;
import org.apache.storm.topology.TopologyBuilder;
import org.apache.storm.tuple.Fields;

/**
 * Wires a Kafka spout to a bolt that adds an idTime field, then to an analysis bolt that receives
 * tuples grouped by idTime.
 */
public class AppStorm {

    public static final String TOPOLOGY_NAME = "cowDatasTopology";

    public static void main (String[] args) throws Exception {

        TopologyBuilder builder = new TopologyBuilder();

        KafkaSpoutConfig.Builder<String, String> spoutConfigBuilder =
                KafkaSpoutConfig.builder("localhost:9092", "cow-datas-topic");
        Properties prop = new Properties();
        prop.put("bootstrap.servers", "localhost:9092");
        // A random client id per run, while the fixed group id keeps committed offsets shared
        // across runs.
        prop.put("client.id", UUID.randomUUID().toString());
        prop.put("group.id", "client1");
        spoutConfigBuilder.setProp(prop);
        // At-least-once with a 60 s commit period means records can be re-delivered after a
        // restart or failure.
        spoutConfigBuilder.setProcessingGuarantee(KafkaSpoutConfig.ProcessingGuarantee.AT_LEAST_ONCE);
        spoutConfigBuilder.setOffsetCommitPeriodMs(60000);

        KafkaSpoutConfig<String, String> spoutConfig = spoutConfigBuilder.build();

        //Spout to read data from kafka topic cow-datas-topic
        builder.setSpout("recordDataSpout", new KafkaSpout(spoutConfig));

        //Bolt reading the record data timestamp from the spout messages
        builder.setBolt("readRecordDataTimeStamp", new AddIdentifierToFilterTimeStampBolt()).shuffleGrouping("recordDataSpout");
        //Bolt to group data by timestamp, analyse each group and send the result to the hbase
        //cowresultdata table.
        builder.setBolt("recordDataAnalysis", new RecordDataTimeStampBolt()).fieldsGrouping("readRecordDataTimeStamp",
                new Fields("idTime"));

        StormTopology topology = builder.createTopology();
        Config config = new Config();
        config.setMessageTimeoutSecs(30);//Max timeout period to treat a tuple
        config.setNumWorkers(1);
        // At most 300 unacked tuples per spout task; any tuple not acked within the 30 s timeout
        // is replayed.
        config.setMaxSpoutPending(300);//maximum pending tuples per spout task
        LocalCluster cluster = new LocalCluster();
        cluster.submitTopology(TOPOLOGY_NAME, config, topology);
        synchronized (cluster) {
            cluster.wait();
        }
    }
}
