/*
 * Turns a stream of sensor tuples into one summary row per time group. Each tuple is read into a
 * RawRecordData, stamped with its arrival time and held in recordDataList for as long as it
 * carries the same idTime as the previous one. A tuple with a different idTime makes treatData
 * reduce the held group to means, standard deviations, a behavior label and timing figures, which
 * saveResult writes as one HBase row before the new tuple starts the next group. The HBase
 * connection opened in prepare serves every write, and an end_File marker flushes the last group
 * through cleanup and shuts the local cluster down.
 */
package edu.cynovia.storm;

import edu.cynovia.storm.helper.AppMathUtils;
import edu.cynovia.storm.model.RawRecordData;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.StopWatch;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.storm.LocalCluster;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichBolt;
import org.apache.storm.tuple.Tuple;
import org.apache.storm.utils.NimbusClient;
import org.apache.storm.utils.Utils;

/**
 * Keeps per-task state across tuples, so a group is complete only if all its tuples reach the same
 * task, which the fields grouping on idTime in AppStorm arranges.
 */
public class RecordDataTimeStampBolt extends BaseRichBolt {

    /**
     * Labels stored in the behavior column; OTHERS covers every group that matches neither
     * threshold set in treatData.
     */
    private static final String BEHAVIOR_GRA = "GRA";
    private static final String BEHAVIOR_RUM = "RUM";
    private static final String BEHAVIOR_OTHERS = "OTHERS";

    private OutputCollector outputCollector;
    /**
     * The current run of tuples sharing one idTime, in arrival order; it is empty before the first
     * tuple and after cleanup flushes it.
     */
    private List<RawRecordData> recordDataList;

    //HBase fields
    private Configuration config;
    private TableName cowresultdataTable;

    /**
     * Family and qualifier names are encoded once in prepare and reused by every Put in
     * saveResult.
     */
    private byte[] cowdataCF;

    private byte[] dataTimeQual;
    private byte[] mGxQual;
    private byte[] sGxQual;
    private byte[] mRxQual;
    private byte[] sRxQual;
    private byte[] mRyQual;
    private byte[] sRyQual;
    private byte[] mLatitudeQual;
    private byte[] mLongitudeQual;
    private byte[] kafkaLoadTimeQual;
    private byte[] stormGlobalTreatmentTimeQual;
    private byte[] totalTreatmentTimeQual;
    private byte[] behaviorQual;

    /**
     * Opened in prepare and closed in cleanup; every row goes through this one table handle.
     */
    private Connection connection;
    private Table table;

    /**
     * Runs once per task before execute, opening the connection that every later write and cleanup
     * rely on.
     */
    @Override
    public void prepare(Map<String, Object> map, TopologyContext topologyContext, OutputCollector outputCollector) {
        this.outputCollector = outputCollector;
        this.recordDataList = new ArrayList<>();

        // Result table for writing data
        this.cowresultdataTable = TableName.valueOf("cowresultdata");

        //Column families
        this.cowdataCF = Bytes.toBytes("cowdata");

        //Qualifiers (Columns)
        this.dataTimeQual = Bytes.toBytes("dataTime");
        this.mGxQual = Bytes.toBytes("mGx");
        this.sGxQual = Bytes.toBytes("sGx");
        this.mRxQual = Bytes.toBytes("mRx");
        this.sRxQual = Bytes.toBytes("sRx");
        this.mRyQual = Bytes.toBytes("mRy");
        this.sRyQual = Bytes.toBytes("sRy");
        this.mLatitudeQual = Bytes.toBytes("mLatitude");
        this.mLongitudeQual = Bytes.toBytes("mLongitude");
        this.kafkaLoadTimeQual = Bytes.toBytes("kafkaLoadTime");
        this.stormGlobalTreatmentTimeQual = Bytes.toBytes("stormGlobalTreatmentTime");
        this.totalTreatmentTimeQual = Bytes.toBytes("totalTreatmentTime");
        this.behaviorQual = Bytes.toBytes("behavior");

        // A failure here stops the bolt, as no group could be written without the table.
        try {
            // HBaseConfiguration.create loads the HBase settings found on the classpath, so the
            // cluster address comes from there.
            this.config = HBaseConfiguration.create();
            this.connection = ConnectionFactory.createConnection(this.config);
            this.table = connection.getTable(this.cowresultdataTable);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void execute(Tuple tuple) {
        try {
            process(tuple);
            // The ack follows process, so most tuples are acknowledged before their group's row
            // has been written.
            outputCollector.ack(tuple);
        } catch (IOException ex) {
            // Only an IOException from the HBase write marks the tuple failed, letting the
            // at-least-once spout resend it; number or date parsing errors are not caught here.
            outputCollector.fail(tuple);
            ex.printStackTrace();
        }
    }

    /**
     * When the write throws, treatData exits before the clear, so the held group stays in
     * recordDataList and is tried again when the next tuple with a different idTime arrives.
     */
    private void process(Tuple tuple) throws IOException {

        RawRecordData currentRawRecordData = getRawRecordData(tuple);
        // Stored as ISO-8601 text so treatData can parse it back with LocalDateTime.parse.
        currentRawRecordData.setStormReadDateTime(LocalDateTime.now().toString());

        // The marker travels in the gravAccX field and is never added to a group, so it adds
        // nothing to any statistic.
        boolean isEndOfDataReached = currentRawRecordData.getGravAccX().equals("end_File");

        if (!isEndOfDataReached) {
            if (recordDataList.isEmpty()) {
                recordDataList.add(currentRawRecordData);
            }
            else {
                // Comparing with the last element is enough because every element shares one
                // idTime. Example: idTime values A, A, B give a row for the two A tuples when B
                // arrives, and B starts the next group; an A after B starts a new group and a
                // separate row.
                RawRecordData lastRawRecordData = recordDataList.get(recordDataList.size() - 1);

                if (isNextRecordDataTimeEqualsToCurrent(lastRawRecordData, currentRawRecordData)) {
                    recordDataList.add(currentRawRecordData);
                }
                else {
                    //treat accumulated data
                    treatData();
                    //clear data list
                    recordDataList.clear();
                    //Inserting current data
                    recordDataList.add(currentRawRecordData);
                }
            }
        }
        else {
            System.out.println("currentRawRecordData.getGravAccX() = " + currentRawRecordData.getGravAccX());
            stopProcessingData();
        }
    }

    /**
     * Needs a group of at least one tuple, as the first and last list entries are read.
     */
    private void treatData() throws IOException {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        // The group's shared idTime becomes the dataTime column; the row key is chosen separately
        // in saveResult.
        String dataTime = recordDataList.get(0).getIdTime();

        // A sensor field that is not a number makes Double.valueOf throw NumberFormatException out
        // of execute.
        List<Double> gravAccXList = recordDataList.stream().map(RawRecordData::getGravAccX).map(Double::valueOf).collect(Collectors.toList());
        List<Double> rotRateXList = recordDataList.stream().map(RawRecordData::getRotRateX).map(Double::valueOf).collect(Collectors.toList());
        List<Double> rotRateYList = recordDataList.stream().map(RawRecordData::getRotRateY).map(Double::valueOf).collect(Collectors.toList());
        List<String> kafkaReadDateTimeList = recordDataList.stream().map(RawRecordData::getKafkaReadDateTime).collect(Collectors.toList());
        List<String> stormReadDateTimeList = recordDataList.stream().map(RawRecordData::getStormReadDateTime).collect(Collectors.toList());
        List<Double> latitudeList = recordDataList.stream().map(RawRecordData::getLatitude).map(Double::valueOf).collect(Collectors.toList());
        List<Double> longitudeList = recordDataList.stream().map(RawRecordData::getLongitude).map(Double::valueOf).collect(Collectors.toList());

        //accelerometer data
        Double mGx = AppMathUtils.average(gravAccXList, 6);
        // The deviation comes from the variance, which needs the mean just computed; the same
        // chain repeats for rotRateX and rotRateY.
        Double varX = AppMathUtils.variance(gravAccXList, mGx, 6);
        Double sGx = AppMathUtils.standardDeviation(varX, 6);
        //rotation rate X
        Double mRx = AppMathUtils.average(rotRateXList, 6);
        Double varRX = AppMathUtils.variance(rotRateXList, mRx, 6);
        Double sRx = AppMathUtils.standardDeviation(varRX, 6);
        //rotation rate Y
        Double mRy = AppMathUtils.average(rotRateYList, 6);
        Double varRY = AppMathUtils.variance(rotRateYList, mRy, 6);
        Double sRy = AppMathUtils.standardDeviation(varRY, 6);

        //Means
        Double mLatitude = AppMathUtils.average(latitudeList, 6);
        Double mLongitude = AppMathUtils.average(longitudeList, 6);

        //Estimation of cows behavior
        //GRA
        //mGx :[0.6, 0.95]
        //sGx :[0.005, 0.06]
        //sRx :[0.134, 0.793]
        //RUM
        //mGx :[0.1, 0.49]
        //sGx :[0.003, 0.018]
        //sRx :[0.032, 0.185]

        String behavior = "";
        // Bounds are strict and the GRA test runs first, so a group inside the GRA mean and spread
        // but outside its sRx range becomes OTHERS without trying RUM. Example: mGx 0.7, sGx 0.02,
        // sRx 0.3 gives GRA; with sRx 0.9 it gives OTHERS; mGx 0.3, sGx 0.01, sRx 0.1 gives RUM;
        // mGx of exactly 0.6 fails the GRA test.
        if(mGx>0.6 && mGx<0.95 && sGx>0.005 && sGx<0.06){
            if(sRx>0.134 && sRx<0.793){
                behavior = BEHAVIOR_GRA;
            }
            else{
                behavior = BEHAVIOR_OTHERS;
            }
        }
        else if(mGx>0.1 && mGx<0.49 && sGx>0.003 && sGx<0.018){
            if(sRx>0.032 && sRx<0.185){
                behavior = BEHAVIOR_RUM;
            }
            else{
                behavior = BEHAVIOR_OTHERS;
            }
        }
        else{
            behavior = BEHAVIOR_OTHERS;
        }

        //Time between first and last Kafka message read in the group
        LocalDateTime firstKafkaValDateTime = LocalDateTime.parse(kafkaReadDateTimeList.get(0));
        LocalDateTime lastKafkaValDateTime = LocalDateTime.parse(kafkaReadDateTimeList.get(kafkaReadDateTimeList.size() - 1));
        // Spans the first to the last tuple in arrival order, so a single-tuple group gives 0 ms;
        // a first read at 10:00:00.000 and a last at 10:00:00.250 give 250. kafkaReadDateTime must
        // be ISO local date-time text to parse.
        long kafkaLoadTime = Duration.between(firstKafkaValDateTime, lastKafkaValDateTime).toMillis();

        //Time between first and last Storm message read in the group
        LocalDateTime firstStormValDateTime = LocalDateTime.parse(stormReadDateTimeList.get(0));
        LocalDateTime lastStormValDateTime = LocalDateTime.parse(stormReadDateTimeList.get(stormReadDateTimeList.size() - 1));
        long stormReadTime = Duration.between(firstStormValDateTime, lastStormValDateTime).toMillis();

        // The stopwatch covers only the computation up to here, not the HBase write.
        stopWatch.stop();
        //stop watch storm treatment time
        long stormTreatmentTime = stopWatch.getTime();

        // Example: tuples reaching this bolt over 120 ms plus 5 ms of computation give 125 ms;
        // with a 250 ms Kafka span the total is 375 ms.
        long stormGlobalTreatmentTime = stormReadTime + stormTreatmentTime;

        long totalTreatmentTime = kafkaLoadTime + stormGlobalTreatmentTime;

        // Argument order must match the positions saveResult reads, from dataTime at index 0 to
        // behavior at index 12.
        saveResult(dataTime, String.valueOf(mGx), String.valueOf(sGx), String.valueOf(mRx), String.valueOf(sRx), String.valueOf(mRy),
                String.valueOf(sRy), String.valueOf(mLatitude), String.valueOf(mLongitude), String.valueOf(kafkaLoadTime),
                String.valueOf(stormGlobalTreatmentTime), String.valueOf(totalTreatmentTime), behavior);
    }

    /**
     * Compares idTime strings exactly, so values differing only in formatting form separate
     * groups.
     */
    private static boolean isNextRecordDataTimeEqualsToCurrent(RawRecordData recordData1, RawRecordData recordData2) {
        return recordData1.getIdTime().equals(recordData2.getIdTime());
    }

    /**
     * Reads seven string fields by name; a name absent from the tuple makes getStringByField
     * throw.
     */
    private RawRecordData getRawRecordData(Tuple tuple) {
        String idTime = tuple.getStringByField("idTime");
        String gravAccX = tuple.getStringByField("gravAccX");
        String rotRateX = tuple.getStringByField("rotRateX");
        String rotRateY = tuple.getStringByField("rotRateY");
        String latitude = tuple.getStringByField("latitude");
        String longitude = tuple.getStringByField("longitude");
        String kafkaReadDateTime = tuple.getStringByField("kafkaReadDateTime");
        return new RawRecordData(idTime, gravAccX, rotRateX, rotRateY, latitude, longitude, kafkaReadDateTime);
    }

    private void saveResult(String... args) throws IOException {
        String dataTime = args[0];
        String mGx = args[1];
        String sGx = args[2];
        String mRx = args[3];
        String sRx = args[4];
        String mRy = args[5];
        String sRy = args[6];
        String mLatitude = args[7];
        String mLongitude = args[8];
        String kafkaLoadTime = args[9];
        String stormGlobalTreatmentTime = args[10];
        String totalTreatmentTime = args[11];
        String behavior = args[12];

        // The row key is the write time, not the group's idTime.
        String currentDateTimeStr = LocalDateTime.now().toString();

        //Storing data in HBase table
        byte[] timestampPK = Bytes.toBytes(currentDateTimeStr);
        // All thirteen cells go into the cowdata family as UTF-8 text, so readers must parse
        // numbers back from strings, such as "375" for totalTreatmentTime.
        Put row = new Put(timestampPK);

        row.addColumn(cowdataCF, dataTimeQual, Bytes.toBytes(dataTime));
        row.addColumn(cowdataCF, mGxQual, Bytes.toBytes(mGx));
        row.addColumn(cowdataCF, sGxQual, Bytes.toBytes(sGx));
        row.addColumn(cowdataCF, mRxQual, Bytes.toBytes(mRx));
        row.addColumn(cowdataCF, sRxQual, Bytes.toBytes(sRx));
        row.addColumn(cowdataCF, mRyQual, Bytes.toBytes(mRy));
        row.addColumn(cowdataCF, sRyQual, Bytes.toBytes(sRy));
        row.addColumn(cowdataCF, mLatitudeQual, Bytes.toBytes(mLatitude));
        row.addColumn(cowdataCF, mLongitudeQual, Bytes.toBytes(mLongitude));
        row.addColumn(cowdataCF, kafkaLoadTimeQual, Bytes.toBytes(kafkaLoadTime));
        row.addColumn(cowdataCF, stormGlobalTreatmentTimeQual, Bytes.toBytes(stormGlobalTreatmentTime));
        row.addColumn(cowdataCF, totalTreatmentTimeQual, Bytes.toBytes(totalTreatmentTime));
        row.addColumn(cowdataCF, behaviorQual, Bytes.toBytes(behavior));
        // A failing put throws IOException, which reaches execute through treatData and process on
        // the normal path.
        table.put(row);
    }

    /**
     * Declares no output streams; results leave this bolt only through HBase.
     */
    @Override
    public void declareOutputFields(OutputFieldsDeclarer outputFieldsDeclarer) {

    }

    /**
     * Runs on the end marker. It writes the pending group, if any, and releases the HBase table,
     * then shuts the local cluster down. A write error is only printed, so shutdown still happens.
     */
    private void stopProcessingData() {
        // The default Storm configuration is pointed at a Nimbus on localhost before a client is
        // built from it.
        Map conf = Utils.readStormConfig();
        conf.put("nimbus.seeds", "localhost");
        NimbusClient nimbusClient = NimbusClient.getConfiguredClient(conf);
        // The cast expects the topology to be running in a LocalCluster, as AppStorm starts it.
        LocalCluster localCluster = (LocalCluster) nimbusClient.getClient();
        // cleanup runs before shutdown so the last group is written while the HBase connection is
        // still open.
        cleanup();
        localCluster.shutdown();
    }

    @Override
    public void cleanup() {
        // Writes any group still pending when the bolt is stopped or the end marker arrives, once,
        // then releases the HBase table and connection.
        if(!recordDataList.isEmpty()) {
            try {
                treatData();
                // Clearing after the write keeps a later run of cleanup from writing the same
                // group twice.
                recordDataList.clear();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            table.close();
            connection.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
