#!/bin/bash
# Starts the Kafka broker (localhost:9092) and standalone HBase (ZooKeeper localhost:2181) from
# empty data, each in its own JVM, and creates the table cowresultdata with the family cowdata.
# Data, logs and PIDs go in services/data; services/stop.sh stops both.
set -e
cd "$(dirname "$0")/.."
data=services/data
[ ! -d $data ] || bash services/stop.sh
rm -rf $data && mkdir -p $data
for s in kafka hbase; do
    mvn -q -f services/$s/pom.xml dependency:build-classpath -Dmdep.outputFile=../data/$s.cp
done
mvn -q dependency:build-classpath -Dmdep.outputFile=$data/app.cp

# Waits up to $1 seconds for the command that follows to succeed.
wait_for() {
    local seconds=$1; shift
    until "$@"; do
        ((seconds-- > 0)) || { echo "Timed out: $*" >&2; exit 1; }
        sleep 1
    done
}

log4j=-Dlog4j2.configurationFile=services/kafka/log4j2.properties
java -cp "$(cat $data/kafka.cp)" $log4j kafka.tools.StorageTool format -t tnlthEPaQYGMwF8PCtxkfA \
    -c services/kafka/server.properties --ignore-formatted > $data/kafka.log 2>&1
java -cp "$(cat $data/kafka.cp)" $log4j kafka.Kafka services/kafka/server.properties >> $data/kafka.log 2>&1 &
echo $! > $data/kafka.pid
java -Xmx512m -cp "services/hbase/conf:$(cat $data/hbase.cp)" org.apache.hadoop.hbase.master.HMaster start \
    > $data/hbase.log 2>&1 &
echo $! > $data/hbase.pid

wait_for 60 grep -q "Kafka Server started" $data/kafka.log
wait_for 120 grep -q "Master has completed initialization" $data/hbase.log
java -cp "$(cat $data/app.cp)" stubs/HBaseShell.java create cowresultdata cowdata
echo "Kafka on localhost:9092 and HBase on localhost:2181 are ready"
