/*
 * Runs the whole topology end to end: AppStorm.main starts on a daemon thread, every line of the
 * example CSV goes to cow-datas-topic, and HBase is polled through
 * RecordDataTimeStampBoltTest.rowsSince until three rows written after the start time appear or
 * three minutes pass. It then expects one classified row per second of data, in row-key order,
 * each with mLatitude.
 */
package edu.cynovia.storm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

/**
 * Runs the topology against the Kafka and HBase that services/start.sh starts from empty data.
 */
class AppStormTest {

    @Test
    void exampleFileGivesOneRowPerSecond() throws Exception {
        // Taken before anything runs, since rowsSince scans from this key and so ignores rows
        // written earlier.
        String start = LocalDateTime.now().toString();
        Thread app = new Thread(() -> {
            try {
                AppStorm.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread does not keep the JVM alive, so the test can end while main is still
        // blocked on the cluster.
        app.setDaemon(true);
        app.start();

        Properties props = new Properties();
        props.put("bootstrap.servers", "localhost:9092");
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        // Closing the producer in try-with-resources waits for the buffered records to be sent
        // before polling starts.
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
            for (String line : Files.readAllLines(Path.of("examples/cow-datas.csv"))) {
                producer.send(new ProducerRecord<>("cow-datas-topic", line));
            }
        }

        // Three minutes for topology start and processing; after that the assertions run on
        // whatever rows exist.
        long deadline = System.currentTimeMillis() + 180_000;
        while (RecordDataTimeStampBoltTest.rowsSince(start).size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
        }
        // Leaves the cluster's shutdown the time to write anything more.
        Thread.sleep(10_000);
        List<Map<String, String>> rows = RecordDataTimeStampBoltTest.rowsSince(start);
        // Lists compare in scan order, so the exact three labels and their order are checked and a
        // fourth row would fail.
        assertEquals(List.of("GRA", "RUM", "OTHERS"), rows.stream().map(row -> row.get("behavior")).toList());
        assertEquals(List.of("2024-05-02 08:00:00", "2024-05-02 08:00:01", "2024-05-02 08:00:02"),
                rows.stream().map(row -> row.get("dataTime")).toList());
        assertTrue(rows.stream().allMatch(row -> row.containsKey("mLatitude")));
        // main still waits on the cluster
        assertTrue(app.isAlive());
    }
}
