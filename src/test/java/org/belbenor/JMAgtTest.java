/*
 * Drives JMAgt through one listener run with two labelled samples, then reads back from a local
 * InfluxDB database named jmeter and checks that exactly two matching rows were written, with the
 * expected columns and values.
 */
package org.belbenor;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.visualizers.backend.BackendListenerContext;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.BoundParameterQuery.QueryBuilder;
import org.influxdb.dto.QueryResult;
import org.junit.Test;

public class JMAgtTest
{
  // sendsOnePointPerSample()
  // ======================================================================
  @Test
  public void sendsOnePointPerSample()
  {
    // The nanoTime suffix gives each run its own test name, so rows from earlier runs do not match
    // the query.
    String sTst = "t" + System.nanoTime();
    JMAgt agt = new JMAgt();
    // Only host and test name are overridden; every other parameter keeps its default.
    Map<String, String> params = agt.getDefaultParameters().getArgumentsAsMap();
    params.put("InfluxHost", "localhost");
    params.put("TestName", sTst);
    BackendListenerContext context = new BackendListenerContext(params);
    // Arguments are start time in milliseconds and elapsed time, which comes back as rsp (12 and
    // 34).
    SampleResult sr1 = new SampleResult(1700000000000L, 12);
    SampleResult sr2 = new SampleResult(1700000000000L, 34);
    sr1.setSampleLabel("ping");
    sr2.setSampleLabel("ping");
    // sr1 stays unsuccessful, so its row expects err 1.0 and sr2's expects 0.0.
    sr2.setSuccessful(true);

    // Setup, handling and teardown run in the listener's lifecycle order before the database is
    // read.
    agt.setupTest(context);
    agt.handleSampleResults(Arrays.asList(sr1, sr2), context);
    agt.teardownTest(context);

    InfluxDB pDB = InfluxDBFactory.connect("http://localhost:8086", "jmeter", "");
    // Requesting MILLISECONDS makes time return as 1.7E12; numeric values arrive as doubles.
    QueryResult qr = pDB.query(QueryBuilder.newQuery("SELECT * FROM appundertest WHERE tst = $tst")
      .forDatabase("jmeter").bind("tst", sTst).create(), TimeUnit.MILLISECONDS);
    pDB.close();
    QueryResult.Series series = qr.getResults().get(0).getSeries().get(0);
    List<String> cols = series.getColumns();
    assertEquals(Arrays.asList("time", "agt", "async", "bytes", "err", "rsp", "sent", "tst", "txt", "url"), cols);
    // Sets make the check ignore row order.
    assertEquals(new HashSet<>(Arrays.asList(
      Arrays.<Object>asList(1.700000000000E12, "jmeter", "true", 0.0, 1.0, 12.0, 0.0, sTst, "ping", ""),
      Arrays.<Object>asList(1.700000000000E12, "jmeter", "true", 0.0, 0.0, 34.0, 0.0, sTst, "ping", ""))),
      new HashSet<>(series.getValues()));
  }
}
