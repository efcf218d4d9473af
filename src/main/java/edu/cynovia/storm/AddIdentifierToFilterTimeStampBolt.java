package edu.cynovia.storm;

import java.time.LocalDateTime;
import java.util.Map;

import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichBolt;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Tuple;
import org.apache.storm.tuple.Values;

/**
 * Splits each Kafka record (dataTime,gravAccX,rotRateX,rotRateY,latitude,longitude) into fields
 * and adds an idTime, the dataTime to whole seconds, so that the records of one second form one
 * group downstream. The end line (end_File in every field) passes like any record.
 */
public class AddIdentifierToFilterTimeStampBolt extends BaseRichBolt {

    private OutputCollector outputCollector;

    @Override
    public void prepare(Map<String, Object> map, TopologyContext topologyContext, OutputCollector outputCollector) {
        this.outputCollector = outputCollector;
    }

    @Override
    public void execute(Tuple tuple) {
        String kafkaReadDateTime = LocalDateTime.now().toString();
        String[] record = tuple.getStringByField("value").split(",");
        //dataTime to whole seconds
        String idTime = record[0].split("\\.")[0];
        outputCollector.emit(tuple, new Values(idTime, record[1], record[2], record[3], record[4], record[5],
                kafkaReadDateTime));
        outputCollector.ack(tuple);
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer outputFieldsDeclarer) {
        outputFieldsDeclarer.declare(new Fields("idTime", "gravAccX", "rotRateX", "rotRateY", "latitude", "longitude",
                "kafkaReadDateTime"));
    }
}
