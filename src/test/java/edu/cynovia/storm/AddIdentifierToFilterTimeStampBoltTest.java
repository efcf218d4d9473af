/*
 * Checks with Mockito mocks, and no running Storm, that the bolt splits one comma-separated Kafka
 * line, cuts its dataTime to whole seconds, emits anchored to the input tuple and then acks it.
 */
package edu.cynovia.storm;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.storm.task.OutputCollector;
import org.apache.storm.tuple.Tuple;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class AddIdentifierToFilterTimeStampBoltTest {

    @Test
    @SuppressWarnings("unchecked")
    void emitsTheRecordFieldsWithItsSecondAsIdTime() {
        OutputCollector collector = mock(OutputCollector.class);
        Tuple tuple = mock(Tuple.class);
        // The .100 fraction is what the bolt must drop: splitting on the first dot leaves
        // 2024-05-02 08:00:00 as idTime.
        when(tuple.getStringByField("value")).thenReturn("2024-05-02 08:00:00.100,0.70,0.50,0.10,45.100,3.200");
        AddIdentifierToFilterTimeStampBolt bolt = new AddIdentifierToFilterTimeStampBolt();
        // The bolt keeps only the collector from prepare, so the config and context can be null.
        bolt.prepare(null, null, collector);

        bolt.execute(tuple);

        // The unchecked cast is needed because ArgumentCaptor.forClass cannot name List<Object>.
        ArgumentCaptor<List<Object>> values = ArgumentCaptor.forClass(List.class);
        verify(collector).emit(eq(tuple), values.capture());
        assertEquals(List.of("2024-05-02 08:00:00", "0.70", "0.50", "0.10", "45.100", "3.200"),
                values.getValue().subList(0, 6));
        // The seventh value is the bolt's own clock reading, so only that it parses as an ISO-8601
        // LocalDateTime is checked, not its value.
        assertDoesNotThrow(() -> LocalDateTime.parse((String) values.getValue().get(6)));
        verify(collector).ack(tuple);
    }
}
