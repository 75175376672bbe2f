/*
 * Sends JMeter sample results to an InfluxDB server as points. setupTest opens the connection and
 * reads the listener parameters into fields; each handleSampleResults call turns one list of
 * samples into one batch and writes it; teardownTest closes the connection. If setupTest fails to
 * connect, pDB stays null and later batches are dropped. A separate output stream, pOut, is opened
 * and closed only through two synchronized helpers.
 */
package org.belbenor;

import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.jmeter.config.Argument;
import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.visualizers.backend.AbstractBackendListenerClient;
import org.apache.jmeter.visualizers.backend.BackendListenerContext;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;

public 
class JMAgt extends AbstractBackendListenerClient implements Runnable
{

  private FileOutputStream pOut;
  private InfluxDB pDB;
  private String sDBName;
  private String sApp;
  private String sTst;
  private String sAgt;
  /**
   * Running count across every batch and never reset; only its remainder modulo 1000000 reaches a
   * point's time.
   */
  private long nSeq;

  public JMAgt()
  {
    pOut  = null;
    pDB   = null;
    // These defaults remain if connecting fails in setupTest, because the parameter reads come
    // after the connect call.
    sDBName   = "jmeter";
    sApp      = "txn";
    sTst      = "";
    sAgt      = "";
    nSeq      = 0;
  }

  @Override
  public Arguments getDefaultParameters()
  {
    Arguments params = new Arguments();

    params.addArgument(new Argument("FIFO", "mosquito"));
    params.addArgument(new Argument("AppName", "appundertest"));
    params.addArgument(new Argument("TestName", "testname"));
    params.addArgument(new Argument("Agent", "jmeter"));
    params.addArgument(new Argument("InfluxHost", "influxhostname"));
    params.addArgument(new Argument("InfluxName", "jmeter"));
    params.addArgument(new Argument("InfluxLogin", "jmeter"));
    params.addArgument(new Argument("InfluxPassword", ""));

    return params;
  }

  @Override
  public void setupTest(BackendListenerContext context)
  {
    // InfluxHost holds only the host name; the http scheme and port 8086 are fixed here.
    String sHost     = "http://" + context.getParameter("InfluxHost") + ":8086";
    String sUser     = context.getParameter("InfluxLogin");
    String sPass     = context.getParameter("InfluxPassword" );

    try {
      // If this throws, the four reads below are skipped and pDB stays null.
      pDB = InfluxDBFactory.connect( sHost, sUser, sPass );
      sDBName = context.getParameter("InfluxName");
      sApp    = context.getParameter("AppName");
      sTst    = context.getParameter("TestName");
      sAgt    = context.getParameter("Agent");
    } catch (Throwable tx) {
      tx.printStackTrace();
    }
  }

  @Override
  public void teardownTest(BackendListenerContext context)
  {
    // The null check covers a setupTest whose connect call failed.
    if (pDB != null) {
      pDB.close();
    }
  }

  // handleSampleResults()
  // ======================================================================
  @Override
  public void handleSampleResults(List<SampleResult> results, BackendListenerContext context)
  {
    Iterator<SampleResult> it = null;

    try {
      // With no connection, the samples are ignored and no error is raised.
      if (pDB != null) {

        it = results.iterator();
        // Every point in the batch goes to database sDBName with the tag async=true.
        BatchPoints bp = BatchPoints.database(sDBName)
          .tag("async", "true")
          .build();

        while (it.hasNext()) {

          // Example: a sample stamped at 5 ms with nSeq at 1000003 gets time 5000000 + 3 = 5000003
          // ns, because the modulo applies to the count before the addition.
          SampleResult sr = it.next();
          // The point time is when the sample ran; a running count in its
          // nanoseconds keeps samples of one label and millisecond apart.
          // Only the label is a tag; the other values are fields.
          Point pt = Point.measurement( sApp )
            .time( sr.getTimeStamp() * 1000000L + nSeq++ % 1000000L, TimeUnit.NANOSECONDS )
            .addField("tst",   sTst)
            .addField("agt",   sAgt)
            .tag("txt",   sr.getSampleLabel())
            .addField("err",   sr.getErrorCount())
            .addField("rsp",   sr.getTime())
            .addField("sent",  sr.getSentBytes())
            .addField("bytes", sr.getBytesAsLong())
            .addField("url",   sr.getUrlAsString())
            .build();
          bp.point(pt );
        }

        // One write per call; an exception while building or writing is printed and loses the
        // whole batch.
        pDB.write(bp);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  // attachFIFO()
  // ======================================================================
  private synchronized
  void               attachFIFO( String fifo ) {
    // A second attach keeps the stream already held; synchronized makes this check and the
    // assignment one step against detachFIFO.
    if (pOut == null) {
      try {
        pOut = new FileOutputStream( fifo );
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  // detachFIFO()
  // ======================================================================
  private synchronized
  void               detachFIFO() {
    if (pOut != null) {
      try {
        pOut.close();
        // pOut is cleared only after close succeeds, so a failed close leaves it set and blocks a
        // later attach.
        pOut = null;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  @Override
  public void run() {
  }
}
