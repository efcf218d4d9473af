/*
 * Holds one sensor record with all seven values as text, exactly as passed to the constructor, so
 * nothing is parsed or checked here and a numeric field may hold any string. Every field except
 * stormReadDateTime is final and set once at construction.
 */
package edu.cynovia.storm.model;

/**
 * One sensor record as read from the Kafka topic, all values kept as text.
 */
public class RawRecordData {

    private final String idTime;
    private final String gravAccX;
    private final String rotRateX;
    private final String rotRateY;
    private final String latitude;
    private final String longitude;
    /**
     * Fixed at construction, unlike stormReadDateTime below, so it cannot be changed once the
     * object exists.
     */
    private final String kafkaReadDateTime;
    /**
     * The constructor does not set it, so it is null until setStormReadDateTime is called, and
     * getStormReadDateTime returns null before that.
     */
    private String stormReadDateTime;

    public RawRecordData(String idTime, String gravAccX, String rotRateX, String rotRateY, String latitude,
                         String longitude, String kafkaReadDateTime) {
        this.idTime = idTime;
        this.gravAccX = gravAccX;
        this.rotRateX = rotRateX;
        this.rotRateY = rotRateY;
        this.latitude = latitude;
        this.longitude = longitude;
        this.kafkaReadDateTime = kafkaReadDateTime;
    }

    public String getIdTime() {
        return idTime;
    }

    public String getGravAccX() {
        return gravAccX;
    }

    public String getRotRateX() {
        return rotRateX;
    }

    public String getRotRateY() {
        return rotRateY;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getKafkaReadDateTime() {
        return kafkaReadDateTime;
    }

    public String getStormReadDateTime() {
        return stormReadDateTime;
    }

    public void setStormReadDateTime(String stormReadDateTime) {
        this.stormReadDateTime = stormReadDateTime;
    }
}
