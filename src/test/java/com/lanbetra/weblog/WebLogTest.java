/*
 * Starts an embedded Jetty server that serves src/main/webapp and writes a seven-line access log
 * into a temporary folder. The tests request the servlet at /weblog with the log's path as the
 * query string. Reports are asked for by posting form fields, and the returned HTML is scraped
 * with two regular expressions into date lists and label-to-count maps for comparison. The static
 * server, webapp, base and page fields are set once in start() and shared by every test.
 * badSettingsGiveTheirReason runs a second server and restarts the web app before it returns.
 */
package com.lanbetra.weblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//==================================================================
//
//   WebLogTest.java -- the servlet as src/main/webapp registers it,
//   in an embedded Jetty, asked over HTTP
//
//==================================================================

public
class WebLogTest
  {
  private static final String LOG =
    "10.0.0.1 - - [10/Oct/2026:13:55:36 -0700] \"GET /index.html HTTP/1.0\" 200 2326 \"http://ref.example/a\" \"Mozilla/4.08\"\n" +
    "10.0.0.2 - - [10/Oct/2026:13:56:01 -0700] \"GET /about.html HTTP/1.1\" 200 1200 \"-\" \"Lynx/2.8\"\n" +
    "10.0.0.3 - - [10/Oct/2026:14:02:11 -0700] \"GET /missing.html HTTP/1.1\" 404 209 \"http://ref.example/b\" \"Mozilla/4.08\"\n" +
    "10.0.0.1 - - [11/Oct/2026:09:00:00 -0700] \"GET /index.html HTTP/1.0\" 200 2326 \"-\" \"Mozilla/4.08\"\n" +
    "10.0.0.4 - - [11/Oct/2026:09:10:00 -0700] \"GET /gone.html HTTP/1.1\" 404 209 \"javascript:void(0)\" \"curl/7.0\"\n" +
    "10.0.0.5 - - [11/Oct/2026:09:20:00 -0700] \"GET /index.html HTTP/1.1\" 200 2326 \"-\" \"curl/7.0\"\n" +
    "10.0.0.5 - - [11/Oct/2026:09:30:00 -0700] \"GET /about.html HTTP/1.1\" 200 1200 \"-\" \"curl/7.0\"\n";
  /**
   * Captures the value of each option that looks like a date, such as 10/Oct/2026.
   */
  private static final Pattern DATE_OPTION =
    Pattern.compile( "<option value=\"(\\d+/\\w+/\\d+)\"" );
  /**
   * Each match is one table row: group 1 is the first cell's text with any link wrapper removed,
   * and group 2 is the digits of the right-aligned count cell.
   */
  private static final Pattern ROW =
    Pattern.compile( "<td nowrap><font size=-1>(?:<a [^>]*>)?(.*?)(?:</a>)?</font></td>" +
                     "<td nowrap align=right><font size=-1>(\\d+)</font>" );
  //
  @ClassRule
  public static TemporaryFolder temp = new TemporaryFolder();
  //
  private static Server server;
  /**
   * Kept so that badSettingsGiveTheirReason can stop and start it again.
   */
  private static WebAppContext webapp;
  /**
   * The scheme, host and bound port, with no path.
   */
  private static String base;
  /**
   * The servlet takes the log file's path as the whole query string.
   */
  private static String page;
  //
  @BeforeClass
  public static void start() throws Exception
    {
    // Port 0 lets the system pick a free port, which urlOf reads back.
    server = new Server( 0 );
    // The path is relative, so the tests must run from the project root.
    webapp = new WebAppContext( "src/main/webapp", "/" );
    server.setHandler( webapp );
    server.start();
    // The connector has a local port only once the server has started.
    base = urlOf( server );
    page = base + "/weblog?" + write( "access.log", LOG ).getPath();
    }
  //
  @AfterClass
  public static void stop() throws Exception
    {
    server.stop();
    }
  //
  // The main page
  //
  @Test
  public void mainPageListsEachDateOnceInOrder() throws Exception
    {
    assertEquals( Arrays.asList( "10/Oct/2026", "11/Oct/2026" ), dates( fetch( page, null ) ) );
    }
  //
  @Test
  public void updateRereadsALogThatHasGrown() throws Exception
    {
    // grown.log begins with only the first record, so it holds only one date.
    String[] lines = LOG.split( "\n" );
    File grown = write( "grown.log", lines[0] + "\n" );
    String url = base + "/weblog?" + grown.getPath();
    assertEquals( Arrays.asList( "10/Oct/2026" ), dates( fetch( url, null ) ) );
    //
    FileWriter w = new FileWriter( grown, true );
    // Appends an 11/Oct record to the file the servlet has already read.
    w.write( lines[6] + "\n" );
    w.close();
    // A plain GET still shows the old date list, so the servlet does not reread the file on its
    // own.
    assertEquals( Arrays.asList( "10/Oct/2026" ), dates( fetch( url, null ) ) );
    // Posting act4 makes it reread the file, and the new date appears.
    assertEquals( Arrays.asList( "10/Oct/2026", "11/Oct/2026" ), dates( fetch( url, "act=act4" ) ) );
    }
  //
  @Test
  public void errorPages() throws Exception
    {
    // The first request has no query string, so there is no file name. The second names a file
    // that is never written, and the third an empty file.
    assertTrue( fetch( base + "/weblog", null ).contains( "Could not get data file" ) );
    assertTrue( fetch( base + "/weblog?" + new File( temp.getRoot(), "none.log" ).getPath(), null )
                .contains( "Could not get data from file" ) );
    assertTrue( fetch( base + "/weblog?" + write( "empty.log", "" ).getPath(), null )
                .contains( "Could not get data from file" ) );
    }
  //
  // The settings file; the servlet keeps them in static fields,
  // so the web app is started anew after
  //
  @Test
  public void badSettingsGiveTheirReason() throws Exception
    {
    // Each case pairs settings text with the reason expected after "Invalid configuration
    // file<br>". A null entry points the servlet at a file that does not exist.
    String[][] cases = {
      { null, "Could not read file" },
      { "date=1\n", "No format description in the config file" },
      { "format=1 20 6\n", "Invalid format description in the config file" },
      { "format=1 6 1\n", "Invalid format description in the config file" },
      { "format=1 9 10\n", "No date field in the format description" } };
    // A separate context lets each servlet instance get its own config init parameter, served at
    // /weblog0 through /weblog4.
    Server other = new Server( 0 );
    ServletContextHandler context = new ServletContextHandler();
    for ( int i = 0; i < cases.length; i++ )
      {
      ServletHolder holder = new ServletHolder( WebLog.class );
      holder.setInitParameter( "config", cases[i][0] == null ?
                               new File( temp.getRoot(), "none.conf" ).getPath() :
                               write( "weblog" + i + ".conf", cases[i][0] ).getPath() );
      context.addServlet( holder, "/weblog" + i );
      }
    other.setHandler( context );
    other.start();
    try
      {
      for ( int i = 0; i < cases.length; i++ )
        {
        String body = fetch( urlOf( other ) + "/weblog" + i, null );
        // The page body is the failure message, so a mismatch shows what the servlet returned.
        assertTrue( body, body.contains( "Invalid configuration file<br>" + cases[i][1] ) );
        }
      }
    finally
      {
      other.stop();
      // This runs in finally, so even a failing case leaves the main web app restarted for the
      // tests that follow.
      webapp.stop();
      webapp.start();
      }
    }
  //
  // The reports
  //
  @Test
  public void pageClick() throws Exception
    {
    // The date 10/Oct has three records.
    assertTrue( report( "act1", "ts", "Page click", "10/Oct/2026" )
                .contains( "10/Oct/2026 page click: 3" ) );
    }
  //
  @Test
  public void visitors() throws Exception
    {
    assertTrue( report( "act1", "ts", "Visitors", "11/Oct/2026" )
                .contains( "11/Oct/2026 visitors: 3" ) );
    }
  //
  @Test
  public void sitePages() throws Exception
    {
    assertEquals( rows( "GET /index.html", 2, "GET /about.html", 1, "GET /gone.html", 1 ),
                  tableOf( report( "act1", "ts", "Site pages", "11/Oct/2026" ) ) );
    }
  //
  @Test
  public void brokenLinks() throws Exception
    {
    // gone.html is the only 404 on 11/Oct.
    assertEquals( rows( "GET /gone.html", 1 ),
                  tableOf( report( "act1", "ts", "Broken links", "11/Oct/2026" ) ) );
    }
  //
  @Test
  public void protocols() throws Exception
    {
    // On 10/Oct, about.html and missing.html use HTTP/1.1 and index.html uses HTTP/1.0.
    assertEquals( rows( "HTTP/1.1", 2, "HTTP/1.0", 1 ),
                  tableOf( report( "act2", "vs", "Protocols", "10/Oct/2026" ) ) );
    }
  //
  @Test
  public void browsers() throws Exception
    {
    assertEquals( rows( "curl/7.0", 3, "Mozilla/4.08", 1 ),
                  tableOf( report( "act2", "vs", "Browsers", "11/Oct/2026" ) ) );
    }
  //
  @Test
  public void referrer() throws Exception
    {
    // The 10/Oct record with a "-" referrer is expected to be absent from the table.
    String body = report( "act3", "ms", "Referrer", "10/Oct/2026" );
    assertEquals( rows( "http://ref.example/a", 1, "http://ref.example/b", 1 ), tableOf( body ) );
    assertTrue( body.contains( "<a href=\"http://ref.example/a\"" ) );
    body = report( "act3", "ms", "Referrer", "11/Oct/2026" );
    // A javascript: referrer is still counted, but it is expected to link to "#" and not to
    // itself.
    assertEquals( rows( "javascript:void(0)", 1 ), tableOf( body ) );
    assertTrue( body.contains( "<a href=\"#\"" ) );
    }
  //
  @Test
  public void domainsOfADateThatIsNotInTheLogAreNone() throws Exception
    {
    assertEquals( rows( "10.0.0.5", 2, "10.0.0.4", 1, "10.0.0.1", 1 ),
                  tableOf( report( "act3", "ms", "Domains", "11/Oct/2026" ) ) );
    // A date that is not in the log yields a page with no matching rows, so the map is empty.
    assertEquals( rows(), tableOf( report( "act3", "ms", "Domains", "12/Oct/2026" ) ) );
    }
  //
  // Helpers
  //
  private static String report( String action, String select, String report, String date )
     throws IOException
    {
    // Encoding turns names with spaces, such as "Page click", into valid form values.
    return fetch( page, "act=" + action + "&ds=" + URLEncoder.encode( date, "UTF-8" ) +
                        "&" + select + "=" + URLEncoder.encode( report, "UTF-8" ) );
    }
  //
  private static String fetch( String url, String form ) throws IOException
    {
    HttpURLConnection connection = (HttpURLConnection)new URL( url ).openConnection();
    // Setting doOutput makes HttpURLConnection send a POST; with a null form the request is a GET.
    if ( form != null )
      {
      connection.setDoOutput( true );
      connection.getOutputStream().write( form.getBytes( "UTF-8" ) );
      }
    // An error status makes getInputStream throw, so every page checked here must come back with a
    // success status.
    InputStream in = connection.getInputStream();
    // The \A delimiter reads the whole stream as one token. An empty body would make next() throw
    // NoSuchElementException.
    String result = new Scanner( in, "UTF-8" ).useDelimiter( "\\A" ).next();
    in.close();
    return result;
    }
  //
  private static File write( String name, String text ) throws IOException
    {
    // Files share the class-wide temporary folder, and a repeated name overwrites the earlier
    // file.
    File file = new File( temp.getRoot(), name );
    FileWriter w = new FileWriter( file );
    w.write( text );
    w.close();
    return file;
    }
  //
  private static String urlOf( Server s )
    {
    // Server(int) creates a single ServerConnector, so index 0 is that connector.
    return "http://localhost:" + ( (ServerConnector)s.getConnectors()[0] ).getLocalPort();
    }
  //
  private static List<String> dates( String body )
    {
    // Duplicates are kept, so a date listed twice would fail the equality checks.
    List<String> result = new ArrayList<String>();
    Matcher m = DATE_OPTION.matcher( body );
    while ( m.find() )
      { result.add( m.group( 1 ) ); }
    return result;
    }
  //
  private static Map<String, Integer> tableOf( String body )
    {
    // Labels are trimmed. If a label occurs twice, the later count replaces the earlier one.
    Map<String, Integer> result = new HashMap<String, Integer>();
    Matcher m = ROW.matcher( body );
    while ( m.find() )
      { result.put( m.group( 1 ).trim(), Integer.valueOf( m.group( 2 ) ) ); }
    return result;
    }
  //
  private static Map<String, Integer> rows( Object... pairs )
    {
    // Arguments alternate label and count, so an odd count of arguments throws
    // ArrayIndexOutOfBoundsException. With no arguments the result is an empty map.
    Map<String, Integer> result = new HashMap<String, Integer>();
    for ( int i = 0; i < pairs.length; i += 2 )
      { result.put( (String)pairs[i], (Integer)pairs[i + 1] ); }
    return result;
    }
  //
  } // class WebLogTest
