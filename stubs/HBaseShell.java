// Stand-in for the HBase shell, which no registry here serves: just "create <table> <family>" and
// "scan <table>", through the project's hbase-shaded-client, on the HBase that
// HBaseConfiguration.create() finds (localhost:2181).
// Run: java -cp <the project's classpath> stubs/HBaseShell.java create|scan ...

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public class HBaseShell {

    public static void main(String[] args) throws Exception {
        // One logging context for the launcher's class loader and the client's, quiet but for errors
        System.setProperty("log4j2.contextSelector", "org.apache.logging.log4j.core.selector.BasicContextSelector");
        Configurator.setRootLevel(Level.ERROR);
        try (Connection connection = ConnectionFactory.createConnection(HBaseConfiguration.create())) {
            TableName tableName = TableName.valueOf(args[1]);
            if (args[0].equals("create")) {
                connection.getAdmin().createTable(TableDescriptorBuilder.newBuilder(tableName)
                        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(args[2])).build());
                System.out.println("Created table " + tableName);
            } else if (args[0].equals("scan")) {
                try (Table table = connection.getTable(tableName); ResultScanner scanner = table.getScanner(new Scan())) {
                    int rows = 0;
                    for (Result result : scanner) {
                        StringBuilder line = new StringBuilder(Bytes.toString(result.getRow()));
                        // Prints one line per row with family:qualifier=value pairs and no
                        // timestamps, unlike the HBase shell, which prints a header and one line
                        // per cell with its timestamp.
                        for (Cell cell : result.rawCells()) {
                            line.append(' ').append(Bytes.toString(CellUtil.cloneFamily(cell))).append(':')
                                    .append(Bytes.toString(CellUtil.cloneQualifier(cell))).append('=')
                                    .append(Bytes.toString(CellUtil.cloneValue(cell)));
                        }
                        System.out.println(line);
                        rows++;
                    }
                    System.out.println(rows + " row(s)");
                }
            } else {
                throw new IllegalArgumentException("Usage: create <table> <family> | scan <table>");
            }
        }
    }
}
