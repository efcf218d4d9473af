/*
 * Drives RecordDataTimeStampBolt directly with mocked tuples and a mocked collector, then reads
 * back what it wrote to the live cowresultdata table. Each executeSecond call feeds three records
 * sharing one idTime, and the tests expect one row per idTime group with the gravAccX mean and
 * deviation and a behavior label. Acks are counted to check that every input tuple, end_File
 * markers included, is acknowledged.
 */
package edu.cynovia.storm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.storm.LocalCluster;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.tuple.Tuple;
import org.apache.storm.utils.NimbusClient;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * Runs against the HBase that services/start.sh starts, with its table cowresultdata.
 */
class RecordDataTimeStampBoltTest {

    /**
     * A mock, so emitted tuples go nowhere and only acks are verified.
     */
    private final OutputCollector collector = mock(OutputCollector.class);
    private final RecordDataTimeStampBolt bolt = new RecordDataTimeStampBolt();
    // Row keys are the write times, so the rows of this test are those after it.
    private final String start = LocalDateTime.now().toString();

    @Test
    void writesOneClassifiedRowPerSecond() throws IOException {
        bolt.prepare(new HashMap<>(), null, collector);
        // gravAccX 0.70, 0.72, 0.68 gives mean 0.7 and population variance 0.0008/3, about
        // 0.000267, whose square root 0.01634 is the expected sGx; rotRateX 0.5, 0.9, 0.1 spreads
        // far more than the next group.
        executeSecond("2024-06-01 10:00:00", "0.5", "0.9", "0.1");
        // rotRateX 0.10, 0.11, 0.09 gives variance 0.0002/3, about 0.000067, so sRx is about
        // 0.008185.
        executeSecond("2024-06-01 10:00:01", "0.10", "0.11", "0.09");
        // Both groups must be in HBase once cleanup returns, although no later idTime follows the
        // second.
        bolt.cleanup();

        List<Map<String, String>> rows = rowsSince(start);
        assertEquals(2, rows.size());
        assertEquals(List.of("2024-06-01 10:00:00", "0.7", "0.01634", "GRA"),
                List.of(rows.get(0).get("dataTime"), rows.get(0).get("mGx"), rows.get(0).get("sGx"), rows.get(0).get("behavior")));
        // Same gravAccX, but sRx 0.008185 is below GRA's range.
        assertEquals("OTHERS", rows.get(1).get("behavior"));
        // Six acks: three records for each of the two seconds.
        verify(collector, times(6)).ack(any());
    }

    @Test
    void endMarkerWritesThePendingGroupOnce() throws IOException {
        LocalCluster cluster = mock(LocalCluster.class);
        NimbusClient nimbusClient = mock(NimbusClient.class);
        when(nimbusClient.getClient()).thenReturn(cluster);
        // The static mock lasts only for this try block, so the bolt must call
        // NimbusClient.getConfiguredClient inside it to reach the mocked cluster.
        try (MockedStatic<NimbusClient> nimbus = mockStatic(NimbusClient.class)) {
            nimbus.when(() -> NimbusClient.getConfiguredClient(any())).thenReturn(nimbusClient);
            bolt.prepare(new HashMap<>(), null, collector);
            executeSecond("2024-06-02 10:00:00", "0.5", "0.9", "0.1");
            // A second marker finds no group pending.
            bolt.execute(tuple("end_File", "end_File", "end_File"));
            // Both markers shut the cluster down, as verified below, but only the first writes a
            // row.
            bolt.execute(tuple("end_File", "end_File", "end_File"));
            bolt.cleanup();
        }

        List<Map<String, String>> rows = rowsSince(start);
        // One row: the first marker writes the three records of 10:00:00 and the second adds none.
        assertEquals(1, rows.size());
        assertEquals("GRA", rows.get(0).get("behavior"));
        verify(cluster, times(2)).shutdown();
        // Five acks: three records and both markers.
        verify(collector, times(5)).ack(any());
    }

    private void executeSecond(String idTime, String... rotRatesX) {
        // Every group gets the same three gravAccX values, so its mean is always 0.7 and only
        // rotRateX varies between calls.
        String[] gravAccX = {"0.70", "0.72", "0.68"};
        for (int i = 0; i < gravAccX.length; i++) {
            bolt.execute(tuple(idTime, gravAccX[i], rotRatesX[i]));
        }
    }

    private static Tuple tuple(String idTime, String gravAccX, String rotRateX) {
        Map<String, String> fields = Map.of("idTime", idTime, "gravAccX", gravAccX, "rotRateX", rotRateX, "rotRateY", "0.1",
                "latitude", "45.1", "longitude", "3.2", "kafkaReadDateTime", LocalDateTime.now().toString());
        Tuple tuple = mock(Tuple.class);
        // Answers any field name from the map, so an unknown name gives null rather than throwing.
        when(tuple.getStringByField(anyString())).thenAnswer(invocation -> fields.get(invocation.getArgument(0, String.class)));
        return tuple;
    }

    /**
     * The rows of cowresultdata written after start, in order, each as qualifier to value.
     */
    static List<Map<String, String>> rowsSince(String start) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        // HBaseConfiguration.create() reads the local HBase settings; the scan starts at start, so
        // only rows whose key sorts at or after it are read.
        try (Connection connection = ConnectionFactory.createConnection(HBaseConfiguration.create());
             ResultScanner scanner = connection.getTable(TableName.valueOf("cowresultdata"))
                     .getScanner(new Scan().withStartRow(Bytes.toBytes(start)))) {
            for (Result result : scanner) {
                // Keyed by qualifier alone; the column family is not kept.
                Map<String, String> row = new HashMap<>();
                for (Cell cell : result.rawCells()) {
                    row.put(Bytes.toString(CellUtil.cloneQualifier(cell)), Bytes.toString(CellUtil.cloneValue(cell)));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
