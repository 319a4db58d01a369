/*
 * Serves HTML reports about a web-server access log whose path arrives as the request's whole
 * query string. init reads a key=value configuration file into static state: the field delimiter
 * and the numbers map from each log element code to that field's 1-based position in a record.
 * doGet checks that configuration, then loads or reuses a per-file date index (file_info)
 * recording where each run of same-date lines starts. It dispatches on the act parameter to the
 * bare menu or, through getReport1 to getReport3, to one of eight report methods. Each report
 * except the page-click count rereads the file, skips to the chosen date's line range, tallies one
 * field into a Hashtable, orders it with sortHash and prints at most MAX_ROWS rows. Configuration
 * and the index cache are static, so init must finish before requests arrive, and every instance
 * of the servlet shares them.
 */
package com.lanbetra.weblog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

//==================================================================
//
//
//   WebLog.java -- Servlet to assist NCSA web log analysis
//
//
//==================================================================

public
class WebLog extends HttpServlet
  {
  private static final String VERSION = "ver. 1.8";
  /**
   * HTML fragment written unescaped into each page footer.
   */
  private static final String CPR = "&copy;&nbsp;" +
     "<a href=mailto:info@vendor.example>Acmesoft</a>&nbsp;";
  //
  // Constants
  //
  private static final String CONFIG = "config";    // servlet init parameter
  //
  private static final String ACTION = "act";
  /**
   * Values the menu buttons pass to f1 in getJavaScript; doGet compares the hidden act field
   * against them, with act1 to act3 choosing a report group and act4 rebuilding the cached date
   * index.
   */
  private static final String ACTION1 = "act1";
  private static final String ACTION2 = "act2";
  private static final String ACTION3 = "act3";
  private static final String ACTION4 = "act4";
  /**
   * Keys looked up in config_values after parseConfig has split each configuration line at its
   * first '='.
   */
  private static final String DATE = "date";
  private static final String FORMAT = "format";
  private static final String DELIMITER = "delimiter";
  //
  private static final String DATE_SELECT = "ds";
  /**
   * Names of the menu's select fields: ds carries the chosen date and is read for every report,
   * while ts, vs and ms each pick the report inside one group.
   */
  private static final String TRAFFIC_SELECT = "ts";
  private static final String VISITOR_SELECT = "vs";
  private static final String MARKETING_SELECT = "ms";
  //
  private static final String REPORT11 = "Page click";
  /**
   * Option values that getMainMenu writes and getReport1 to getReport3 compare against. A value
   * matching none of the earlier tests in a group falls through to that group's last report:
   * Broken links, Browsers or Domains.
   */
  private static final String REPORT12 = "Visitors";
  private static final String REPORT13 = "Site pages";
  private static final String REPORT14 = "Broken links";
  //
  private static final String REPORT21 = "Protocols";
  private static final String REPORT22 = "Browsers";
  //
  private static final String REPORT31 = "Referrer";
  private static final String REPORT32 = "Domains";
  //
  private static final int DEFAULT_DATE_FORMAT = 1;
  /**
   * Fallbacks parseConfig uses when the date or delimiter key is missing, is not a number, or lies
   * outside 1 to MAX_DATE_FORMAT or MAX_DELIMITER.
   */
  private static final int DEFAULT_DELIMITER = 1;
  /**
   * getReport31 leaves this value out of the referrer tally, along with empty fields.
   */
  private static final String NONE = "-";
  /**
   * Referrer text longer than this is cut to 75 characters plus '...' by truncateString; the link
   * target keeps the full value.
   */
  private static final int MAX_STRING = 75;
  /**
   * Row limit for every report table; when more distinct values exist, a '...' line follows the
   * table.
   */
  private static final int MAX_ROWS = 25;
  /**
   * Row backgrounds alternate by row index modulo 2, starting with the first entry.
   */
  private static final String[] COLORS = { "#DDDDDD", "#EEEEEE" };
  //
  // Numeric values for the elements of NCSA record format
  //
  private static final int   SKIP_ELEMENT = 0;
  //
  private static final int   REMOTE_IP_ELEMENT = 1;
  /**
   * Element codes are the numbers written in the configuration's format list and are also the
   * indexes into numbers. Each report looks up the code it needs, for example the remote address
   * (1) for visitors and domains, or the request (9) for pages and protocols.
   */
  private static final int   REMOTE_HOST_ELEMENT = 2;
  private static final int   USER_IDENT_ELEMENT = 3;
  private static final int   USER_AUTH_ELEMENT = 4;
  private static final int   OFFSET_ELEMENT = 0;
  /**
   * The format must contain either the combined date-time field (6) or the plain date field (7);
   * readFileInfo prefers 6 and falls back to 7.
   */
  private static final int   DATE_TIME_ELEMENT = 6;
  private static final int   DATE_ELEMENT = 7;
  private static final int   TIME_ELEMENT = 8;
  private static final int   REQUEST_ELEMENT = 9;
  /**
   * getReport14 keeps only records whose field under this code is exactly the text 404.
   */
  private static final int   STATUS_ELEMENT = 10;
  private static final int   BYTES_ELEMENT = 11;
  private static final int   REFERRER_ELEMENT = 12;
  private static final int   USER_AGENT_ELEMENT = 13;
  //
  // "extra" extensions
  //
  private static final int   SITE_TYPE_ELEMENT = 14;
  private static final int   HOST_IP_ELEMENT = 15;
  private static final int   HOST_NAME_ELEMENT = 16;
  /**
   * getReport13 and getReport14 read this field instead of REQUEST_ELEMENT when the format has no
   * request field.
   */
  private static final int   DOCUMENT_ELEMENT = 17;
  private static final int   QUERY_ELEMENT = 18;
  private static final int   COOKIE_ELEMENT = 19;
  //
  private static final int MAX_DATE_FORMAT = 3;
  /**
   * Upper bounds used to clamp the configured date and delimiter numbers.
   */
  private static final int MAX_DELIMITER = 3;
  /**
   * Highest element code. numbers is sized MAX_ELEMENT + 1, so every code from 0 to 19 is a valid
   * index, and parseConfig rejects format entries above it.
   */
  private static final int MAX_ELEMENT = COOKIE_ELEMENT;
  //
  // Shared state
  //
  private static String NEWLINE = "\n";
  private static String separator = "/";
  /**
   * Text shown under the 'Invalid configuration file' heading; init or parseConfig sets it on each
   * failure path.
   */
  private static String error_message = "";
  /**
   * Parsed and clamped to the range 1 to 3 by parseConfig.
   */
  private static int    date_format = DEFAULT_DATE_FORMAT;
  private static int    delimiter = DEFAULT_DELIMITER;
  /**
   * Separator for unquoted fields: space, comma or tab for delimiter 1, 2 or 3. getLexem ends a
   * plain token at it, and getFromString skips runs of it between tokens.
   */
  private static char   delimiter_char = ' ';
  /**
   * Maps an element code to the 1-based position of that field in a log record, or to -1 when the
   * format omits it. Most reports test for a negative position and print 'No such information ...'
   * instead of scanning the file.
   */
  private static int[]  numbers = null;
  /**
   * False when the init parameter is missing or parseConfig fails; doGet then answers every
   * request with the error page.
   */
  private static boolean good_config = true;
  /**
   * Kept from init so that lookupFile can resolve relative paths against the web application root.
   */
  private ServletContext context;
  //
  private static Hashtable log_files;
  //
  public void init( ServletConfig config )
     throws ServletException
    {
    // super.init must run first so that getInitParameter and getServletContext below work on this
    // config.
    super.init (config);
    context = config.getServletContext();
    //
    NEWLINE = System.getProperty( "line.separator" );
    separator = System.getProperty( "file.separator" );
    // Every element starts unmapped at -1, because parseConfig writes only the codes listed in the
    // format; a field the format omits therefore stays negative.
    numbers = new int[MAX_ELEMENT + 1];
    for ( int i = 0; i <= MAX_ELEMENT; i++ )
      { numbers[i] = -1; }
    //
    String config_file = null;
    // The config init parameter holds the configuration file path, either absolute or relative to
    // the web application root through lookupFile.
    if ( ( config_file = getInitParameter( CONFIG ) ) == null )
      { 
      good_config = false;
      error_message = "could not get initial parameter with config";
      }
    else
      {
      // On success parseConfig has filled delimiter_char and numbers; on failure it has set
      // error_message for the page doGet shows.
      good_config = parseConfig( config_file );
      }
    //
    log_files = new Hashtable();
    }
  //
  // Process the HTTP Post
  //
  public void doPost( HttpServletRequest request, HttpServletResponse response )
     throws ServletException, IOException
    {
    // The menu form posts to the servlet URL with the log path still in its query string, so a
    // POST carries the file in the URL and the selections in the body. doGet reads the path
    // through getQueryString and the selections through getParameter, which covers both sources.
    doGet( request, response );
    } // doPost

  //
  // Process the HTTP Get
  //
  public void doGet( HttpServletRequest request, HttpServletResponse response )
     throws ServletException, IOException
    {
    // Base URL for the menu form's action; anything from a '?' onward is cut off, because
    // getMainMenu appends the query string itself.
    String servlet_url = HttpUtils.getRequestURL( request ).toString();
    //
    int i;
    if ( ( i = servlet_url.indexOf( "?" ) ) > 0 )
      {
      servlet_url = servlet_url.substring( 0, i );
      }
    //
    String query_string = request.getQueryString();
    // The whole undecoded query string is the log file path, for example ?logs/access.log, and it
    // is also the key of this file's entry in log_files.
    if ( query_string == null )
      { query_string = ""; }
    //
    if ( ! good_config )
      {
      // A bad configuration stops every request here, before any log file is opened.
      response.setContentType( "text/html" );
      PrintWriter out = response.getWriter();
      out.println( errorPage( "Invalid configuration file", 
                              error_message ) );
      out.flush();
      out.close();
      return;
      }
    //
    if ( query_string.length() == 0 )
      {
      // Without a query string there is no log file to open.
      response.setContentType( "text/html" );
      PrintWriter out = response.getWriter();
      out.println( errorPage( "Could not get data file", null ) );
      out.flush();
      out.close();
      return;
      }
    //
    Vector file_info = null;
    // getFileInfo returns the cached date index or reads the file. A null result covers both a
    // read failure and a file that yields no lines.
    if ( ( file_info = getFileInfo( query_string ) ) == null )
      {
      response.setContentType( "text/html" );
      PrintWriter out = response.getWriter();
      out.println( errorPage( "Could not get data from file " + 
                              escapeHtml( query_string ), null ) );
      out.flush();
      out.close();
      return;
      }
    //
    // Define the action to perform
    //
    String action = request.getParameter( ACTION );
    // No act parameter means a first visit, so only the menu is shown.
    if ( action == null )
      {
      getMainPage( servlet_url, query_string, response, file_info );
      }
    else
      {
      // ds is shared by all reports; it names the date whose line range gets counted.
      String date_selection = request.getParameter( DATE_SELECT );
      //
      if ( action.equals( ACTION1 ) )
        {
        String traffic_selection = request.getParameter( TRAFFIC_SELECT );
        getReport1( servlet_url, query_string, traffic_selection, date_selection,
                    response, file_info );
        }
      else if ( action.equals( ACTION2 ) )
        {
        String visitor_selection = request.getParameter( VISITOR_SELECT );
        getReport2( servlet_url, query_string, visitor_selection, date_selection,
                    response, file_info );
        }
      else if ( action.equals( ACTION3 ) )
        {
        String marketing_selection = request.getParameter( MARKETING_SELECT );
        getReport3( servlet_url, query_string, marketing_selection, date_selection,
                    response, file_info );
        }
      else if ( action.equals( ACTION4 ) )
        {
        // act4 drops the cached index so getFileInfo rereads the file and picks up lines written
        // since the last read; the page then returns to the bare menu with the new dates.
        log_files.remove( query_string );
        //
        if ( ( file_info = getFileInfo( query_string ) ) == null )
          {
          response.setContentType( "text/html" );
          PrintWriter out = response.getWriter();
          out.println( errorPage( "Could not get data from file " + 
                                  escapeHtml( query_string ), null ) );
          out.flush();
          out.close();
          return;
          }
        getMainPage( servlet_url, query_string, response, file_info );
        }
      }
    } // doGet

  //
  // Get report 1
  //
  private void getReport1( String servlet_url, String query_string,
                           String traffic_selection, String date_selection,
                           HttpServletResponse response,
                           Vector file_info )
     throws IOException
    {
    // Dispatches the Traffic group on the ts value; any value other than the first three names
    // goes to the broken-links report.
    if ( traffic_selection.equals( REPORT11 ) )
      {
      getReport11( servlet_url, query_string, date_selection, response, 
                   file_info );
      }
    else if ( traffic_selection.equals( REPORT12 ) )
      {
      getReport12( servlet_url, query_string, date_selection, response,
                   file_info );
      }
    else if ( traffic_selection.equals( REPORT13 ) )
      {
      getReport13( servlet_url, query_string, date_selection, response,
                   file_info );
      }
    else
      {
      getReport14( servlet_url, query_string, date_selection, response, 
                   file_info );
      }
    }
  //
  // Get report 2
  //
  private void getReport2( String servlet_url, String query_string,
                           String visitor_selection, String date_selection,
                           HttpServletResponse response,
                           Vector file_info )
     throws IOException
    {
    // Visitors group: Protocols, with every other value leading to the browser report.
    if ( visitor_selection.equals( REPORT21 ) )
      {
      getReport21( servlet_url, query_string, date_selection, response, 
                   file_info );
      }
    else
      {
      getReport22( servlet_url, query_string, date_selection, response,
                   file_info );
      }
    }
  //
  // Get report 3
  //
  private void getReport3( String servlet_url, String query_string,
                           String marketing_selection, String date_selection,
                           HttpServletResponse response,
                           Vector file_info )
     throws IOException
    {
    // Marketing group: Referrer, with every other value leading to the domain report.
    if ( marketing_selection.equals( REPORT31 ) )
      {
      getReport31( servlet_url, query_string, date_selection, response, 
                   file_info );
      }
    else
      {
      getReport32( servlet_url, query_string, date_selection, response,
                   file_info );
      }
    }


  //
  // Generate 1-1 report
  //
  private void getReport11( String servlet_url, String query_string,
                            String date_selection,
                            HttpServletResponse response,
                            Vector file_info )
     throws IOException
    {
    // Page click reads no log lines: the count comes only from the line numbers stored in
    // file_info.
    PrintWriter out = response.getWriter();
    //
    long row_count = 0L;
    //
    response.setContentType( "text/html" );
    //
    out.println( "<html>" );
    out.println( getHead() );
    out.println( "<body bgcolor=\"#FFFFF\">" );
    out.println( getJavaScript() );
    out.println( getTitle() );
    out.println( getMainMenu( servlet_url, query_string, 
                              date_selection, file_info ) );
    //
    out.print( "<br><br>" + escapeHtml( date_selection ) + " page click: " );
    int i;
    // file_info alternates date strings at even indexes with, at odd indexes, the 1-based line
    // number where the next date starts; the last number is the line count + 1. For example, six
    // lines with three per date give [d1, 4, d2, 7].
    i = file_info.indexOf( date_selection );
    if ( i == 0 )
      {
      // First date: its lines run from 1 up to the next start, so 4 - 1 = 3.
      row_count = ( (Long)file_info.elementAt( i + 1 ) ).longValue() - 1L;
      }
    else if ( i > 0 )
      {
      // Later date: the next start minus this date's start, so d2 at index 2 gives 7 - 4 = 3. A
      // date missing from the index leaves row_count at 0.
      row_count = ( (Long)file_info.elementAt( i + 1 ) ).longValue() - 
          ( (Long)file_info.elementAt( i - 1 ) ).longValue();
      }
    //
    out.println( row_count );
    //
    out.println( "<br><br>" + CPR + " " + VERSION );
    //
    out.println( "</body>" );
    out.println( "</html>" );
    //
    out.flush();
    out.close();
    //
    } // getReport11
  //
  // Generate 1-2 report
  //
  private void getReport12( String servlet_url, String query_string,
                            String date_selection,
                            HttpServletResponse response,
                            Vector file_info )
     throws IOException
    {
    PrintWriter out = response.getWriter();
    //
    long from_line = 1L;
    long to_line = 0L;
    long line_count = 0L;
    // Visitors are distinct remote addresses: every record in range updates a per-address count,
    // and only the number of keys is printed.
    int  element_number = numbers[ REMOTE_IP_ELEMENT ];
    Hashtable elements_count = new Hashtable();
    //
    response.setContentType( "text/html" );
    //
    out.println( "<html>" );
    out.println( getHead() );
    out.println( "<body bgcolor=\"#FFFFF\">" );
    out.println( getJavaScript() );
    out.println( getTitle() );
    out.println( getMainMenu( servlet_url, query_string, 
                              date_selection, file_info ) );
    //
    out.print( "<br><br>" + escapeHtml( date_selection ) + " visitors: " );
    //
    if ( element_number < 0 )
      {
      out.println( "No such information ..." );
      }
    else
      {
      int i;
      i = file_info.indexOf( date_selection );
      if ( i == 0 )
        {
        from_line = 1L;
        to_line = ( (Long)file_info.elementAt( i + 1 ) ).longValue() - 1L;
        }
      else if ( i > 0 )
        {
        from_line = ( (Long)file_info.elementAt( i - 1 )
                    ).longValue();
        to_line = ( (Long)file_info.elementAt( i + 1 ) ).longValue() - 1L;
        }
      //
      try 
        {
        BufferedReader in = new BufferedReader(
                                new InputStreamReader( 
                                    new FileInputStream(
                                            lookupFile( query_string ) ) ) );
        //
        String s = null;
        //
        while ( ( line_count < from_line - 1 ) &&
                ( ( s = in.readLine() ) != null ) )
          {
          line_count++;
          }
        //
        while ( ( ( s = in.readLine() ) != null ) && 
                ( line_count < to_line ) )
          {
          // The loop reads a line before it tests line_count, so it stops after counting line
          // to_line and discards one extra line it has already read.
          line_count++;
          //
          String ind = getFromString( s, element_number );
          //
          Integer element_count = (Integer)elements_count.get( ind );
          if ( element_count == null )
            {
            elements_count.put( ind, new Integer( 1 ) );
            }
          else
            {
            elements_count.put( ind, new Integer( element_count.intValue() + 1 ) );
            }
          }
        //
        in.close();
        }
      catch ( Exception e )
        {
        // A read error prints a notice, and the count gathered up to that point is still printed
        // below.
        out.println( "Could not get data from file " + escapeHtml( query_string ) + "<br>" );
        }
      // Prints only the number of distinct keys. A record with no such field yields the empty
      // string, which counts as one key.
      out.println( elements_count.size() );
      }
    //
    out.println( "<br><br>" + CPR + " " + VERSION );
    //
    out.println( "</body>" );
    out.println( "</html>" );
    //
    out.flush();
    out.close();
    //
    } // getReport12
  //
  // Generate 1-3 report
  //
  private void getReport13( String servlet_url, String query_string,
                            String date_selection,
                            HttpServletResponse response,
                            Vector file_info )
     throws IOException
    {
    PrintWriter out = response.getWriter();
    //
    long from_line = 1L;
    long to_line = 0L;
    long line_count = 0L;
    // Site pages tally the request field, or the document field when the format has no request
    // field.
    int  element_number = numbers[ REQUEST_ELEMENT ];
    Hashtable elements_count = new Hashtable();
    //
    if ( element_number < 0 )
      element_number = numbers[ DOCUMENT_ELEMENT ];
    //
    response.setContentType( "text/html" );
    //
    out.println( "<html>" );
    out.println( getHead() );
    out.println( "<body bgcolor=\"#FFFFF\">" );
    out.println( getJavaScript() );
    out.println( getTitle() );
    out.println( getMainMenu( servlet_url, query_string, 
                              date_selection, file_info ) );
    //
    out.print( "<br><br><i>" + escapeHtml( date_selection ) + " Site pages: </i><br><br>" );
    //
    if ( element_number < 0 )
      {
      out.println( "No such information ..." );
      }
    else
      {
      int i;
      i = file_info.indexOf( date_selection );
      if ( i == 0 )
        {
        from_line = 1L;
        to_line = ( (Long)file_info.elementAt( i + 1 ) ).longValue() - 1L;
        }
      else if ( i > 0 )
        {
        from_line = ( (Long)file_info.elementAt( i - 1 )
                    ).longValue();
        to_line = ( (Long)file_info.elementAt( i + 1 ) ).longValue() - 1L;
        }
      //
      try 
        {
        BufferedReader in = new BufferedReader(
                                new InputStreamReader( 
                                    new FileInputStream(
                                            lookupFile( query_string ) ) ) );
        //
        String s = null;
        //
        while ( ( line_count < from_line - 1 ) &&
                ( ( s = in.readLine() ) != null ) )
          {
          line_count++;
          }
        //
        while ( ( ( s = in.readLine() ) != null ) && 
                ( line_count < to_line ) )
          {
          line_count++;
          //
          String ind = prepareString( getFromString( s, element_number ) );
          int k;
          if ( ( k = ind.indexOf( "HTTP" ) ) > 0 )
            {
            ind = ind.substring( 0, k );
            }
          //
          Integer element_count = (Integer)elements_count.get( ind );
          if ( element_count == null )
            {
            elements_count.put( ind, new Integer( 1 ) );
            }
          else
            {
            elements_count.put( ind, new Integer( element_count.intValue() + 1 ) );
            }
          }
        //
        in.close();
        }
      catch ( Exception e )
        {
        out.println( "Could not get data from file " + escapeHtml( query_string ) + "<br>" );
        }
      //
      int elements_count_size;
      // A table is printed only for a non-empty tally. The arrays are sized to the key count
      // because sortHash fills every slot.
      if ( ( elements_count_size = elements_count.size() ) > 0 )
        {
        String[] elements = new String[ elements_count_size ];
        int[] counts = new int[ elements_count_size ];
        //
        sortHash( elements_count, elements, counts );
        //
        int size = ( MAX_ROWS < elements_count_size ? MAX_ROWS :
                     elements_count_size );
        //
        out.println( "<table width=\"98%\" cellspacing=0 border=0 cols=2>" );
        // Rows come out in descending count order, at most MAX_ROWS of them. Keys are escaped
        // because they are taken straight from the log.
        for ( int k = 0; k < size; k++ )
          {
          //
          out.println( "<tr bgcolor=\"" + COLORS[ k % 2 ] + "\"><td nowrap><font size=-1>" +
                       escapeHtml( elements[ k ] ) +
                       "</font></td><td nowrap align=right><font size=-1>" +
                       counts[ k ] + "</font></td></tr>" );
          //
          }
        out.println( "</table>" );
        //
        if ( elements_count_size > size )
          {
          // Shows that more distinct values exist than the rows printed.
          out.println( "..." );
          }
        }
      }
    //
    out.println( "<br><br>" + CPR + " " + VERSION );
    //
    out.println( "</body>" );
    out.println( "</html>" );
    //
    out.flush();
    out.close();
    //
    } // getReport13
  //
  // Generate 1-4 report
  //
  private void getReport14( String servlet_url, String query_string,
                            String date_selection,
                            HttpServletResponse response,
                            Vector file_info )
     throws IOException
    {
    PrintWriter out = response.getWriter();
    //
    long from_line = 1L;
    long to_line = 0L;
    long line_count = 0L;
    // Broken links need both the status position and the request or document position; if either
    // is missing, the no-information line is printed instead.
    int  status_element = numbers[ STATUS_ELEMENT ];
    int  element_number = numbers[ REQUEST_ELEMENT ];
    Hashtable elements_count = new Hashtable();
    //
    if ( element_number < 0 )
      element_number = numbers[ DOCUMENT_ELEMENT ];
    //
    response.setContentType( "text/html" );
    //
    out.println( "<html>" );
    out.println( getHead() );
    out.println( "<body bgcolor=\"#FFFFF\">" );
    out.println( getJavaScript() );
    out.println( getTitle() );
    out.println( getMainMenu( servlet_url, query_string, 
                              date_selection, file_info ) );
    //
    out.print( "<br><br><i>" + escapeHtml( date_selection ) + " Broken links (404 errors): </i><br><br>" );
    //
    if ( ( element_number < 0 ) || ( status_element < 0 ) )
      {
      out.println( "No such information ..." );
      }
    else
      {
      int i;
      i = file_info.indexOf( date_selection );
      if ( i == 0 )
        {
        from_line = 1L;
        to_line = ( (Long)file_info.elementAt( i + 1 ) ).longValue() - 1L;
        }
      else if ( i > 0 )
        {
        from_line = ( (Long)file_info.elementAt( i - 1 )
                    ).longValue();
        to_line = ( (Long)file_info.elementAt( i + 1 ) ).longValue() - 1L;
        }
      //
      try 
        {
        BufferedReader in = new BufferedReader(
                                new InputStreamReader( 
                                    new FileInputStream(
                                            lookupFile( query_string ) ) ) );
        //
        String s = null;
        //
        while ( ( line_count < from_line - 1 ) &&
                ( ( s = in.readLine() ) != null ) )
          {
          line_count++;
          }
        //
        while ( ( ( s = in.readLine() ) != null ) && 
                ( line_count < to_line ) )
          {
          line_count++;
          //
          if ( "404".equals( getFromString( s, status_element ) ) )
            {
            // Uses the same key preparation as Site pages, applied only to records whose status
            // field is exactly 404. The status is compared without prepareString, so a quoted or
            // padded status would not match.
            String ind = prepareString( getFromString( s, element_number ) );
            int k;
            if ( ( k = ind.indexOf( "HTTP" ) ) > 0 )
              {
              ind = ind.substring( 0, k );
              }
            //
            Integer element_count = (Integer)elements_count.get( ind );
            if ( element_count == null )
              {
              elements_count.put( ind, new Integer( 1 ) );
              }
            else
              {
              elements_count.put( ind, new Integer( element_count.intValue() + 1 ) );
              }
            }
          }
        //
        in.close();
        }
      catch ( Exception e )
        {
        out.println( "Could not get data from file " + escapeHtml( query_string ) + "<br>" );
        }
      //
      int elements_count_size;
      if ( ( elements_count_size = elements_count.size() ) > 0 )
        {
        String[] elements = new String[ elements_count_size ];
        int[] counts = new int[ elements_count_size ];
        //
        sortHash( elements_count, elements, counts );
        //
        int size = ( MAX_ROWS < elements_count_size ? MAX_ROWS :
                     elements_count_size );
        //
        out.println( "<table width=\"98%\" cellspacing=0 border=0 cols=2>" );
        for ( int k = 0; k < size; k++ )
          {
          //
          out.println( "<tr bgcolor=\"" + COLORS[ k % 2 ] + "\"><td nowrap><font size=-1>" +
                       escapeHtml( elements[ k ] ) +
                       "</font></td><td nowrap align=right><font size=-1>" +
                       counts[ k ] + "</font></td></tr>" );
          //
          }
        out.println( "</table>" );
        //
        if ( elements_count_size > size )
          {
          out.println( "..." );
          }
        }
      }
    //
    out.println( "<br><br>" + CPR + " " + VERSION );
    //
    out.println( "</body>" );
    out.println( "</html>" );
    //
    out.flush();
    out.close();
    //
    } // getReport14
  //
  // Generate 2-1 report
  //
  private void getReport21( String servlet_url, String query_string,
                            String date_selection,
                            HttpServletResponse response,
                            Vector file_info )
     throws IOException
    {
    PrintWriter out = response.getWriter();
    //
    long from_line = 1L;
    long to_line = 0L;
    long line_count = 0L;
    // Protocols read the request field only, with no fallback to the document field. A negative
    // position makes getFromString return an empty key, which contains no 'HTTP' and is skipped,
    // so the table stays empty.
    int  element_number = numbers[ REQUEST_ELEMENT ];
    Hashtable elements_count = new Hashtable();
    //
    response.setContentType( "text/html" );
    //
    out.println( "<html>" );
    out.println( getHead() );
    out.println( "<body bgcolor=\"#FFFFF\">" );
    out.println( getJavaScript() );
    out.println( getTitle() );
    out.println( getMainMenu( servlet_url, query_string, 
                              date_selection, file_info ) );
    //
    out.println( "<br><br><i>" + escapeHtml( date_selection ) + " protocols: </i><br><br>" );
    //
    int i;
    i = file_info.indexOf( date_selection );
    if ( i == 0 )
      {
      from_line = 1L;
      to_line = ( (Long)file_info.elementAt( i + 1 ) ).longValue() - 1L;
      }
    else if ( i > 0 )
      {
      from_line = ( (Long)file_info.elementAt( i - 1 )
                  ).longValue();
      to_line = ( (Long)file_info.elementAt( i + 1 ) ).longValue() - 1L;
      }
    //
    try 
      {
      BufferedReader in = new BufferedReader(
                              new InputStreamReader( 
                                  new FileInputStream(
                                          lookupFile( query_string ) ) ) );
      //
      String s = null;
      //
      while ( ( line_count < from_line - 1 ) &&
              ( ( s = in.readLine() ) != null ) )
        {
        line_count++;
        }
      //
      while ( ( ( s = in.readLine() ) != null ) && 
              ( line_count < to_line ) )
        {
        line_count++;
        //
        String ind = prepareString( getFromString( s, element_number ) );
        int k;
        if ( ( k = ind.indexOf( "HTTP" ) ) > 0 )
          {
          // Keeps the text from 'HTTP' onward, for example 'HTTP/1.0' from "GET /a.html HTTP/1.0".
          // Records with no 'HTTP' after the first character are left out of the tally.
          ind = ind.substring( k );
          Integer element_count = (Integer)elements_count.get( ind );
          if ( element_count == null )
            {
            elements_count.put( ind, new Integer( 1 ) );
            }
          else
            {
            elements_count.put( ind, new Integer( element_count.intValue() + 1 ) );
            }
          }
        }
      //
      in.close();
      }
    catch ( Exception e )
      {
      out.println( "Could not get data from file " + escapeHtml( query_string ) + "<br>" );
      }
    //
    int elements_count_size;
    if ( ( elements_count_size = elements_count.size() ) > 0 )
      {
      String[] elements = new String[ elements_count_size ];
      int[] counts = new int[ elements_count_size ];
      //
      sortHash( elements_count, elements, counts );
      //
      int size = ( MAX_ROWS < elements_count_size ? MAX_ROWS :
                   elements_count_size );
      //
      out.println( "<table width=\"98%\" cellspacing=0 border=0 cols=2>" );
      for ( int k = 0; k < size; k++ )
        {
        //
        out.println( "<tr bgcolor=\"" + COLORS[ k % 2 ] + "\"><td nowrap><font size=-1>" +
                     escapeHtml( elements[ k ] ) +
                     "</font></td><td nowrap align=right><font size=-1>" +
                     counts[ k ] + "</font></td></tr>" );
        }
      out.println( "</table>" );
      //
      if ( elements_count_size > size )
        {
        out.println( "..." );
        }
      }
    //
    out.println( "<br><br>" + CPR + " " + VERSION );
    //
    out.println( "</body>" );
    out.println( "</html>" );
    //
    out.flush();
    out.close();
    //
    } // getReport21
  //
  // Generate 2-2 report
  //
  private void getReport22( String servlet_url, String query_string,
                            String date_selection,
                            HttpServletResponse response,
                            Vector file_info )
     throws IOException
    {
    PrintWriter out = response.getWriter();
    //
    long from_line = 1L;
    long to_line = 0L;
    long line_count = 0L;
    // Browsers tally the user-agent field after quote removal, so each distinct agent string
    // becomes one row.
    int  element_number = numbers[ USER_AGENT_ELEMENT ];
    Hashtable elements_count = new Hashtable();
    //
    response.setContentType( "text/html" );
    //
    out.println( "<html>" );
    out.println( getHead() );
    out.println( "<body bgcolor=\"#FFFFF\">" );
    out.println( getJavaScript() );
    out.println( getTitle() );
    out.println( getMainMenu( servlet_url, query_string, 
                              date_selection, file_info ) );
    //
    out.println( "<br><br><i>" + escapeHtml( date_selection ) + " browsers: </i><br><br>" );
    //
    if ( element_number < 0 )
      {
      out.println( "No such information ..." );
      }
    else
      {
      int i;
      i = file_info.indexOf( date_selection );
      if ( i == 0 )
        {
        from_line = 1L;
        to_line = ( (Long)file_info.elementAt( i + 1 ) ).longValue() - 1L;
        }
      else if ( i > 0 )
        {
        from_line = ( (Long)file_info.elementAt( i - 1 )
                    ).longValue();
        to_line = ( (Long)file_info.elementAt( i + 1 ) ).longValue() - 1L;
        }
      //
      try 
        {
        BufferedReader in = new BufferedReader(
                                new InputStreamReader( 
                                    new FileInputStream(
                                            lookupFile( query_string ) ) ) );
        //
        String s = null;
        //
        while ( ( line_count < from_line - 1 ) &&
                ( ( s = in.readLine() ) != null ) )
          {
          line_count++;
          }
        //
        while ( ( ( s = in.readLine() ) != null ) && 
                ( line_count < to_line ) )
          {
          line_count++;
          //
          String ind = prepareString( getFromString( s, element_number ) );
          //
          Integer element_count = (Integer)elements_count.get( ind );
          if ( element_count == null )
            {
            elements_count.put( ind, new Integer( 1 ) );
            }
          else
            {
            elements_count.put( ind, new Integer( element_count.intValue() + 1 ) );
            }
          }
        //
        in.close();
        }
      catch ( Exception e )
        {
        out.println( "Could not get data from file " + escapeHtml( query_string ) + "<br>" );
        }
      //
      int elements_count_size;
      if ( ( elements_count_size = elements_count.size() ) > 0 )
        {
        String[] elements = new String[ elements_count_size ];
        int[] counts = new int[ elements_count_size ];
        //
        sortHash( elements_count, elements, counts );
        //
        int size = ( MAX_ROWS < elements_count_size ? MAX_ROWS :
                     elements_count_size );
        //
        out.println( "<table width=\"98%\" cellspacing=0 border=0 cols=2>" );
        for ( int k = 0; k < size; k++ )
          {
          //
          out.println( "<tr bgcolor=\"" + COLORS[ k % 2 ] + "\"><td nowrap><font size=-1>" +
                       escapeHtml( elements[ k ] ) + 
                       "</font></td><td nowrap align=right><font size=-1>" +
                       counts[ k ] + "</font></td></tr>" );
          //
          }
        out.println( "</table>" );
        //
        if ( elements_count_size > size )
          {
          out.println( "..." );
          }
        }
      }
    //
    out.println( "<br><br>" + CPR + " " + VERSION );
    //
    out.println( "</body>" );
    out.println( "</html>" );
    //
    out.flush();
    out.close();
    //
    } // getReport22
  //
  // Generate 3-1 report
  //
  private void getReport31( String servlet_url, String query_string,
                            String date_selection,
                            HttpServletResponse response,
                            Vector file_info )
     throws IOException
    {
    PrintWriter out = response.getWriter();
    //
    long from_line = 1L;
    long to_line = 0L;
    long line_count = 0L;
    // Referrers tally the referrer field with quotes removed, leaving out empty values and '-'.
    int  element_number = numbers[ REFERRER_ELEMENT ];
    Hashtable elements_count = new Hashtable();
    //
    response.setContentType( "text/html" );
    //
    out.println( "<html>" );
    out.println( getHead() );
    out.println( "<body bgcolor=\"#FFFFF\">" );
    out.println( getJavaScript() );
    out.println( getTitle() );
    out.println( getMainMenu( servlet_url, query_string, 
                              date_selection, file_info ) );
    //
    out.println( "<br><br><i>" + escapeHtml( date_selection ) + " referrers: </i><br><br>" );
    //
    if ( element_number < 0 )
      {
      out.println( "No such information ..." );
      }
    else
      {
      int i;
      i = file_info.indexOf( date_selection );
      if ( i == 0 )
        {
        from_line = 1L;
        to_line = ( (Long)file_info.elementAt( i + 1 ) ).longValue() - 1L;
        }
      else if ( i > 0 )
        {
        from_line = ( (Long)file_info.elementAt( i - 1 )
                    ).longValue();
        to_line = ( (Long)file_info.elementAt( i + 1 ) ).longValue() - 1L;
        }
      //
      try 
        {
        BufferedReader in = new BufferedReader(
                                new InputStreamReader( 
                                    new FileInputStream(
                                            lookupFile( query_string ) ) ) );
        //
        String s = null;
        //
        while ( ( line_count < from_line - 1 ) &&
                ( ( s = in.readLine() ) != null ) )
          {
          line_count++;
          }
        //
        while ( ( ( s = in.readLine() ) != null ) && 
                ( line_count < to_line ) )
          {
          line_count++;
          //
          String ind = prepareString( getFromString( s, element_number ) );
          if ( ( ind.length() > 0 ) && ! ind.equals( NONE ) )
            {
            Integer element_count = (Integer)elements_count.get( ind );
            if ( element_count == null )
              {
              elements_count.put( ind, new Integer( 1 ) );
              }
            else
              {
              elements_count.put( ind, new Integer( element_count.intValue() + 1 ) );
              }
            }
          }
        //
        in.close();
        }
      catch ( Exception e )
        {
        out.println( "Could not get data from file " + escapeHtml( query_string ) + "<br>" );
        }
      //
      int elements_count_size;
      if ( ( elements_count_size = elements_count.size() ) > 0 )
        {
        String[] elements = new String[ elements_count_size ];
        int[] counts = new int[ elements_count_size ];
        //
        sortHash( elements_count, elements, counts );
        //
        int size = ( MAX_ROWS < elements_count_size ? MAX_ROWS :
                     elements_count_size );
        //
        out.println( "<table width=\"98%\" cellspacing=0 border=0 cols=2>" );
        for ( int k = 0; k < size; k++ )
          {
          //
          out.println( "<tr bgcolor=\"" + COLORS[ k % 2 ] + "\"><td nowrap><font size=-1><a href=\"" + escapeHtml( elements[ k ].matches( "(?i)https?://.*" ) ? elements[ k ] : "#" ) + "\" target=_blank>" +
                       escapeHtml( truncateString( elements[ k ] ) ) + 
                       "</a></font></td><td nowrap align=right><font size=-1>" +
                       counts[ k ] + "</font></td></tr>" );
          //
          }
        out.println( "</table>" );
        //
        if ( elements_count_size > size )
          {
          out.println( "..." );
          }
        }
      }
    //
    out.println( "<br><br>" + CPR + " " + VERSION );
    //
    out.println( "</body>" );
    out.println( "</html>" );
    //
    out.flush();
    out.close();
    //
    } // getReport31
  //
  // Generate 3-2 report
  //
  private void getReport32( String servlet_url, String query_string,
                            String date_selection,
                            HttpServletResponse response,
                            Vector file_info )
     throws IOException
    {
    PrintWriter out = response.getWriter();
    //
    long from_line = 1L;
    long to_line = 0L;
    long line_count = 0L;
    // Domains list the raw remote address field without quote removal, the same field getReport12
    // counts; empty keys from short records are skipped.
    int  element_number = numbers[ REMOTE_IP_ELEMENT ];
    Hashtable elements_count = new Hashtable();
    //
    response.setContentType( "text/html" );
    //
    out.println( "<html>" );
    out.println( getHead() );
    out.println( "<body bgcolor=\"#FFFFF\">" );
    out.println( getJavaScript() );
    out.println( getTitle() );
    out.println( getMainMenu( servlet_url, query_string, 
                              date_selection, file_info ) );
    //
    out.println( "<br><br><i>" + escapeHtml( date_selection ) + " domains: </i><br><br>" );
    //
    if ( element_number < 0 )
      {
      out.println( "No such information ..." );
      }
    else
      {
      int i;
      i = file_info.indexOf( date_selection );
      if ( i == 0 )
        {
        from_line = 1L;
        to_line = ( (Long)file_info.elementAt( i + 1 ) ).longValue() - 1L;
        }
      else if ( i > 0 )
        {
        from_line = ( (Long)file_info.elementAt( i - 1 )
                    ).longValue();
        to_line = ( (Long)file_info.elementAt( i + 1 ) ).longValue() - 1L;
        }
      //
      try 
        {
        BufferedReader in = new BufferedReader(
                                new InputStreamReader( 
                                    new FileInputStream(
                                            lookupFile( query_string ) ) ) );
        //
        String s = null;
        //
        while ( ( line_count < from_line - 1 ) &&
                ( ( s = in.readLine() ) != null ) )
          {
          line_count++;
          }
        //
        while ( ( ( s = in.readLine() ) != null ) && 
                ( line_count < to_line ) )
          {
          line_count++;
          //
          String ind = getFromString( s, element_number );
          if ( ind.length() > 0 )
            {
            Integer element_count = (Integer)elements_count.get( ind );
            if ( element_count == null )
              {
              elements_count.put( ind, new Integer( 1 ) );
              }
            else
              {
              elements_count.put( ind, new Integer( element_count.intValue() + 1 ) );
              }
            }
          }
        //
        in.close();
        }
      catch ( Exception e )
        {
        out.println( "Could not get data from file " + escapeHtml( query_string ) + "<br>" );
        }
      //
      int elements_count_size;
      if ( ( elements_count_size = elements_count.size() ) > 0 )
        {
        String[] elements = new String[ elements_count_size ];
        int[] counts = new int[ elements_count_size ];
        //
        sortHash( elements_count, elements, counts );
        //
        int size = ( MAX_ROWS < elements_count_size ? MAX_ROWS :
                     elements_count_size );
        //
        out.println( "<table width=\"98%\" cellspacing=0 border=0 cols=2>" );
        for ( int k = 0; k < size; k++ )
          {
          //
          out.println( "<tr bgcolor=\"" + COLORS[ k % 2 ] + "\"><td nowrap><font size=-1>" + 
                       escapeHtml( elements[ k ] ) +
                       "</font></td><td nowrap align=right><font size=-1>" +
                       counts[ k ] + "</font></td></tr>" );
          //
          }
        out.println( "</table>" );
        //
        if ( elements_count_size > size )
          {
          out.println( "..." );
          }
        }
      }
    //
    out.println( "<br><br>" + CPR + " " + VERSION );
    //
    out.println( "</body>" );
    out.println( "</html>" );
    //
    out.flush();
    out.close();
    //
    } // getReport32
  //
  // Generate main page
  //
  private void getMainPage( String servlet_url, String query_string,
                            HttpServletResponse response,
                            Vector file_info )
     throws IOException
    {
    // Renders the menu alone. The reports wrap their own body in the same head, script, title,
    // menu and footer sequence.
    PrintWriter out = response.getWriter();
    //
    response.setContentType( "text/html" );
    //
    out.println( "<html>" );
    out.println( getHead() );
    out.println( "<body bgcolor=\"#FFFFF\">" );
    out.println( getJavaScript() );
    out.println( getTitle() );
    out.println( getMainMenu( servlet_url, query_string, "", file_info ) );
    //
    out.println( "<br><br>" + CPR + " " + VERSION );
    //
    out.println( "</body>" );
    out.println( "</html>" );
    //
    out.flush();
    out.close();
    //
    } // getMainPage
  //
  // Prepare java script
  //
  private String getJavaScript()
    {
    // f1 stores the clicked button's action code in the form's hidden act field and submits. It
    // addresses forms[0], which is the menu form, since these pages hold only that one form.
    StringBuffer result = new StringBuffer( "" );
    //
    result.append( "<script language=\"JavaScript\">\n" );
    //
    result.append( "function f1(par)\n" );
    result.append( "{ document.forms[0].act.value=par;\n" );
    result.append( "  document.forms[0].submit(); }\n" );
    //
    result.append( "</script>\n" );
    //
    return result.toString();
    } // getJavaScript
  //
  // The title . . .
  //
  private String getTitle()
    {
    return "<br><center><h1>WebLog analyzer</h1></center><br>";
    } // getTitle
  //
  // The header . . .
  //
  private String getHead()
    {
    return "<head>\n" +
           "<title>Acmesoft WebLog servlet</title>\n" +
           "</head>\n";
    } // getHead
  //
  // Prepare main menu
  //
  private String getMainMenu( String servlet_url, String query_string,
                              String date_selection, 
                              Vector file_info )
    {
    // Builds one form holding the four selects and the hidden act field. Its field names and
    // option values must match the constants that doGet and getReport1 to getReport3 compare
    // against.
    StringBuffer result = new StringBuffer( "" );
    //
    result.append( "<table border=0 cellspacing=0 width=\"98%\">\n" );
    //
    result.append( "<tr bgcolor=\"CCCCFF\"><td nowrap>Date</td><td nowrap>Traffic</td>" +
                   "<td nowrap>Visitors</td>" + 
                   "<td nowrap>Marketing</td><td nowrap>Update</td></tr>\n" );
    result.append( "<tr>\n" );
    // The action URL repeats the log path as its query string, so the next request opens the same
    // file and finds the same cache entry.
    result.append( "<form name=\"mf\" method=post action=\"" + escapeHtml( servlet_url ) + "?" +
                   escapeHtml( query_string ) + "\">\n" );
    //
    result.append( "<td nowrap>\n" );
    //
    result.append( "<select name=\"ds\">\n" );
    // Date options come from the even indexes of file_info in file order. The current ds value is
    // marked SELECTED, so a report page keeps its date in the menu.
    for ( int i = 0; i < file_info.size(); i += 2 )
      {
      String option = (String)(file_info.elementAt( i ));
      result.append( "<option value=\"" );
      result.append( escapeHtml( option ) );
      result.append( "\"" );
      if ( option.equals( date_selection ) )
        { result.append( " SELECTED" ); }
      result.append( ">" );
      result.append( escapeHtml( option ) );
      result.append( "</option>\n" );
      }
    result.append( "</select>");
    //
    result.append( "</td>\n" );
    //
    result.append( "<td nowrap>\n" );
    //
    result.append( "<select name=\"ts\">\n" );
    // These option values must equal REPORT11 to REPORT14 exactly, or the dispatch falls through
    // to the last report.
    result.append( "<option value=\"Page click\">Page click</option>\n" );
    result.append( "<option value=\"Visitors\">Visitors</option>\n" );
    result.append( "<option value=\"Site pages\">Site pages</option>\n" );
    result.append( "<option value=\"Broken links\">Broken links</option>\n" );
    result.append( "</select>");
    result.append( "&nbsp;<input type=button value=\"Go\" OnClick=\"f1('act1');\">" );
    //
    result.append( "</td>\n" );
    //
    result.append( "<td nowrap>\n" );
    //
    result.append( "<select name=\"vs\">\n" );
    result.append( "<option value=\"Protocols\">Protocols</option>\n" );
    result.append( "<option value=\"Browsers\">Browsers</option>\n" );
    result.append( "</select>");
    result.append( "&nbsp;<input type=button value=\"Go\" OnClick=\"f1('act2');\">" );
    //
    result.append( "</td>\n" );
    //
    result.append( "<td nowrap>\n" );
    //
    result.append( "<select name=\"ms\">\n" );
    result.append( "<option value=\"Referrer\">Referrer</option>\n" );
    result.append( "<option value=\"Domains\">Domains</option>\n" );
    result.append( "</select>");
    result.append( "&nbsp;<input type=button value=\"Go\" OnClick=\"f1('act3');\">" );
    //
    result.append( "</td>\n" );
    //
    result.append( "<td nowrap>\n" );
    // The hidden act field stays empty until f1 fills it; every Go button calls f1, so each posted
    // form carries an action.
    result.append( "<input type=hidden name=\"act\">" );
    result.append( "&nbsp;<input type=button value=\"Go\" " + 
                   "title=\"Update data\" OnClick=\"f1('act4');\">" );
    //
    result.append( "</td>\n" );
    result.append( "</form>" );
    //
    result.append( "</tr>\n" );
    result.append( "</table>\n" );
    //
    return result.toString();
    //
    } // getMainMenu
  //
  // Get file information
  //
  private Vector getFileInfo( String query_string )
    {
    // The cache is keyed by the raw query string, and entries persist across requests until act4
    // removes one.
    Vector result = null;
    //
    if ( ( result = (Vector)log_files.get( query_string ) ) != null )
      {
      return result;
      }
    //
    if ( ( result = readFileInfo( query_string ) ) != null )
      {
      // Only a non-empty index is cached. An empty file yields null, so doGet shows the error page
      // and a later request tries the file again.
      if ( result.size() > 0 )
        {
        log_files.put( query_string, result );
        }
      else
        {
        result = null;
        }
      }
    //
    return result;
    } // getFileInfo
  //
  // Read file information
  //
  private Vector readFileInfo( String query_string )
    {
    // Builds the date index in one pass. A new entry starts whenever a line's date differs from
    // the previous line's, so a date that reappears after another date gets a second entry.
    Vector result = new Vector();
    //
    String current_date = "";
    long line_count = 0L;
    //
    int time_element = numbers[ DATE_TIME_ELEMENT ];
    // Falls back to the plain date field when the format has no combined date-time field;
    // parseConfig requires one of the two.
    if ( time_element < 0 )
      time_element = numbers[ DATE_ELEMENT ];
    //
    try 
      {
      BufferedReader in = new BufferedReader(
                              new InputStreamReader( 
                                  new FileInputStream(
                                          lookupFile( query_string ) ) ) );
      //
      String s = null;
      //
      while ( ( s = in.readLine() ) != null )
        {
        // line_count is 1-based, so the number stored when the date changes is the first line
        // number of the new date.
        line_count++;
        //
        String ind = prepareDate( getFromString( s, time_element ) );
        //
        if ( ! ind.equals( current_date ) )
          {
          // No number is stored before the first date, which keeps every date at an even index.
          if ( result.size() > 0 )
            {
            result.addElement( new Long( line_count ) );
            }
          result.addElement( ind );
          current_date = ind;
          }
        }
      //
      in.close();
      }
    catch ( Exception e )
      {
      // Any read failure discards the partial index and makes getFileInfo return null.
      return null;
      }
    //
    if ( result.size() > 0 )
      {
      // The closing number is one past the last line, so the last date's count is line_count + 1
      // minus its start.
      result.addElement( new Long( line_count + 1 ) );
      }
    //
    return result;
    } // readFileInfo
  //
  // Sort hash
  //
  private void sortHash( Hashtable h, String[] elements, int[] counts )
    {
    // Insertion sort into descending count order: each key is placed before the first stored count
    // it exceeds, so equal counts keep enumeration order. For example, counts 3, 5, 3 arrive:
    // first [3], then 5 pushes 3 down to give [5, 3], then the second 3 exceeds neither and goes
    // last, giving [5, 3, 3].
    int k = 0;
    Enumeration keys = h.keys();
    //
    while ( keys.hasMoreElements() )
      {
      String key = (String) keys.nextElement();
      int count = ( (Integer)h.get( key ) ).intValue();
      //
      int j = -1;
      for ( int i = 0; i < k; i++ )
        {
        if ( count > counts[i] )
          {
          j = i;
          break;
          }
        }
      if ( j < 0 )
        {
        counts[k] = count;
        elements[k] = key;
        }
      else
        {
        // Shifts entries j to k-1 one slot right to open slot j. This needs room for every key,
        // which is why callers size both arrays to h.size().
        for ( int i = k; i > j; i-- )
          {
          elements[i] = elements[i - 1];
          counts[i] = counts[i - 1];
          }
        counts[j] = count;
        elements[j] = key;
        }
      //
      k++;
      }
    } // sortHash
  //
  // Prepare date field
  //
  private String prepareDate( String s ) 
    {
    // Strips one leading '[' and one trailing ']' and cuts at the first ':' after position 0. For
    // example '[10/Oct/2000:13:55:36 -0700]' becomes '10/Oct/2000', and a date field without ':'
    // is returned whole.
    String result = s;
    //
    if ( result.length() == 0 ) return "";
    // Delete [
    if ( result.charAt( 0 ) == '[' )
      { result = result.substring( 1 ); }
    // Delete ]
    if ( result.length() == 0 ) return "";
    // This second length check covers a field that consisted of '[' alone.
    if ( result.charAt( result.length() - 1 ) == ']' )
      { result = result.substring( 0, result.length() - 1 ); }
    //
    // Delete time part
    //
    int i;
    if ( ( i = result.indexOf( ":" ) ) > 0 )
      {
      result = result.substring( 0, i );
      }
    //
    return result;
    } // prepareDate
  //
  // Prepare String
  //
  private String prepareString( String s )
    {
    // Trims, then removes one pair of surrounding double quotes. Strings shorter than two
    // characters are returned trimmed, so a lone quote stays as it is.
    String result = s.trim();
    //
    if ( result.length() < 2 ) return result;
    // 
    if ( result.charAt( 0 ) == '"' &&
         result.charAt( result.length() - 1 ) == '"' )
      {
      return result.substring( 1, result.length() - 1 );
      }
    else
      {
      return result;
      }
    } // prepareString
  //
  // Truncate long strings for display
  //
  private String truncateString( String s )
    {
    // For example, an 80-character referrer becomes its first 75 characters followed by '...'.
    String result;
    //
    if ( s.length() > MAX_STRING )
      {
      result = s.substring( 0, MAX_STRING ) + "...";
      }
    else
      {
      result = s;
      }
    //
    return result;
    } // truncateString
  //
  // Escape HTML special characters
  //
  private String escapeHtml( String s )
    {
    // Null passes through as null. Otherwise each of the five characters with special meaning in
    // HTML text and attributes becomes an entity, so a"<b becomes a&quot;&lt;b.
    if ( s == null ) return null;
    //
    StringBuffer result = new StringBuffer( s.length() );
    for ( int i = 0; i < s.length(); i++ )
      {
      char c = s.charAt( i );
      if ( c == '<' )
        { result.append( "&lt;" ); }
      else if ( c == '>' )
        { result.append( "&gt;" ); }
      else if ( c == '&' )
        { result.append( "&amp;" ); }
      else if ( c == '"' )
        { result.append( "&quot;" ); }
      else if ( c == '\'' )
        { result.append( "&#39;" ); }
      else
        { result.append( c ); }
      }
    //
    return result.toString();
    } // escapeHtml
  //
  // Extract data from a String
  //
  private String getFromString( String s, int element_number )
    {
    if ( element_number < 0 ) return "";
    //
    int i = 0;
    int j = 1;
    //
    String result;
    //
    while ( ( result = getLexem( s, i ) ) != null )
      {
      // Once past the last token, getLexem keeps returning the empty string, and j still advances,
      // so a position beyond the record's end ends the loop with the empty string.
      if ( j++ >= element_number ) 
        {
        return result;
        }
      //
      i += result.length();
      //
      while ( ( i < s.length() ) && ( s.charAt( i ) == delimiter_char ) ) 
        { i++; }
      }
    //
    return "";
    } // getFromString
  //
  // Extract next lexem from a String
  //
  private String getLexem( String s, int starting_point )
    {
    // Returns the empty string rather than null at or past the end of the line, which is how
    // getFromString runs out of tokens.
    if ( starting_point < 0 ) return "";
    //
    if ( s.length() <= starting_point ) return "";
    //
    char delimiter = 0;
    //
    char cur_char;
    // The first character picks the terminator. A quote runs to the next quote and '[' runs to the
    // next ']', both kept in the token, so spaces inside them do not split the field; any other
    // token ends before the next delimiter_char.
    if ( ( cur_char = s.charAt( starting_point ) ) == '"' )
      { delimiter = '"'; }
    else if ( cur_char == '[' )
      { delimiter = ']'; }
    else
      { delimiter = delimiter_char; }
    //
    for ( int i = starting_point + 1; i <= s.length() - 1; i++ )
      {
      if ( s.charAt( i ) == delimiter )
        {
        return ( delimiter == '"' || 
                 delimiter == ']' ? s.substring( starting_point, i + 1 ) :
                 s.substring( starting_point, i ) );
        }
      }
    //
    return s.substring( starting_point );
    } // getLexem
  //
  // Get field from a query string
  //
  private String getFromQuery( String querystring, String name )
    {
    // Returns the text after the first occurrence of name, up to the next '&'. For example, name
    // 'b=' in 'a=1&b=2&c=3' gives '2'; a missing name or a null string gives the empty string.
    if ( querystring == null ) return "";
    //
    int i;
    if ( ( i = querystring.indexOf( name ) ) < 0 )
      {
      return "";
      }
    //
    String result = querystring.substring( i + name.length() );
    //
    if ( ( i = result.indexOf( "&" ) ) < 0 )
      {
      return result;
      }
    else
      {
      return result.substring( 0, i );
      }
    } // getFromQuery
  //
  // Return servlet information
  //
  public String getServletInfo()
    {
    return "A servlet that supports NCSA log format analysis ver. 1.8";
    } // getServletInfo
  //
  // Parse main configuration file
  //
  private boolean parseConfig( String config_file )
    {
    // Reads key=value lines into config_values, then derives date_format, delimiter_char and the
    // numbers map. Any failure returns false with error_message set, and numbers is written only
    // after the whole format has passed its checks.
    boolean result = true;
    //
    Hashtable config_values = new Hashtable();
    //
    try
      {
      BufferedReader in = new BufferedReader(
                              new InputStreamReader( 
                                  new FileInputStream(
                                          lookupFile( config_file ) ) ) );
      //
      String s = null;
      //
      while ( ( s = in.readLine() ) != null )
        {
        String trimmed = s.trim();
        //
        if ( trimmed.length() > 0 )
          {
          int k = trimmed.indexOf( "=" );
          // Skips lines with no '=', an empty key ('=' first), an empty value ('=' last), and
          // lines starting with '#' or '//'. A later duplicate key replaces an earlier one.
          if ( k <= 0 || k >= ( trimmed.length() - 1 ) ||
               trimmed.charAt( 0 ) == '#' ||
               trimmed.startsWith( "//" ) ) continue;
          //
          config_values.put( trimmed.substring( 0, k ).trim(), 
                             trimmed.substring( k + 1 ).trim() );
          }
        }
      //
      in.close();
      }
    catch ( Exception e )
      {
      result = false;
      }
    //
    if ( ! result )
      {
      error_message = "Could not read file " + config_file;
      return false;
      }
    //
    // Date format
    //
    String date_value;
    if ( ( date_value = (String)config_values.get( DATE ) ) == null )
      {
      date_format = DEFAULT_DATE_FORMAT;
      }
    else
      {
      // Non-numeric or out-of-range values fall back to 1 quietly instead of failing the
      // configuration.
      try { date_format = Integer.parseInt( date_value ); }
      catch ( Exception e )
        { date_format = DEFAULT_DATE_FORMAT; }
      //
      if ( ( date_format < DEFAULT_DATE_FORMAT ) ||
           ( date_format > MAX_DATE_FORMAT ) )
        {
        date_format = DEFAULT_DATE_FORMAT;
        }
      }
    //
    // Delimiter
    //
    String delimiter_value;
    if ( ( delimiter_value = (String)config_values.get( DELIMITER ) ) == null )
      {
      delimiter = DEFAULT_DELIMITER;
      }
    else
      {
      // The same fallback applies here: a bad delimiter value becomes 1, a space.
      try { delimiter = Integer.parseInt( delimiter_value ); }
      catch ( Exception e )
        { delimiter = DEFAULT_DELIMITER; }
      //
      if ( ( delimiter < DEFAULT_DELIMITER ) ||
           ( delimiter > MAX_DELIMITER ) )
        {
        delimiter = DEFAULT_DELIMITER;
        }
      }
    //
    delimiter_char = ' ';
    // Delimiter codes are 1 for space, 2 for comma and 3 for tab; the value was clamped to 1 to 3
    // above, so one branch always applies.
    if ( delimiter == 1 )
      { delimiter_char = ' '; }
    else if ( delimiter == 2 )
      { delimiter_char = ','; }
    else
      if ( delimiter == 3 )
        delimiter_char = '\t';
    //
    // Format
    //
    String format_values;
    // The format key is required: a list of element codes in record order, separated by spaces or
    // commas. For example '1 0 0 6 9 10 11' means address, two skipped fields, bracketed
    // date-time, request, status and bytes.
    if ( ( format_values = (String)config_values.get( FORMAT ) ) == null )
      {
      error_message = "No format description in the config file";
      return false;
      }
    else
      {
      String s = null;
      //
      Hashtable format = new Hashtable();
      //
      s = format_values.trim();
      //
      StringTokenizer st = new StringTokenizer( s, " ," );
      String field = null;
      // next is the 1-based position of the current token in a record and advances for every code,
      // including skipped 0s. In the example above, code 6 gets position 4 and code 9 gets
      // position 5.
      int next = 1;
      while ( st.hasMoreTokens() )
        {
        field = st.nextToken();
        // A code listed twice fails the configuration; the code 0 is never stored, so it may
        // repeat.
        if ( format.get( field ) != null )
          {
          error_message = "Invalid format description in the config file";
          return false;
          }
        int value = -1;
        try { value = Integer.parseInt( field ); }
        catch ( Exception e ) { value = -1; }
        // Each code must be an integer from 0 to MAX_ELEMENT; anything else fails the
        // configuration.
        if ( ( value < 0 ) || ( value > MAX_ELEMENT ) )
          {
          error_message = "Invalid format description in the config file";
          return false;
          } 
        //
        if ( ! field.equals( "" + SKIP_ELEMENT ) )
          {
          format.put( field, "" + next );
          }
        //
        next++;
        }
      //
      if ( format.size() == 0 )
        {
        // A list made only of 0s maps no field at all.
        error_message = "No format description in the config file";
        return false;
        }
      //
      // Must have date/time
      //
      if ( ( format.get( "" + DATE_ELEMENT ) == null ) &&
           ( format.get( "" + DATE_TIME_ELEMENT ) == null ) )
        {
        // Without a date field, readFileInfo could not build the date index.
        error_message = "No date field in the format description";
        return false;
        }
      //
      // Fill in elements map array
      //
      Enumeration keys;
      for ( keys = format.keys(); keys.hasMoreElements(); )
        {
        String key = (String)keys.nextElement();
        String position = (String)format.get( key );
        //
        try
          {
          int k = Integer.parseInt( key );
          int l = Integer.parseInt( position );
          // Sets numbers[code] = position, for example numbers[6] = 4 for the example format. Both
          // strings were already parsed or built as integers above.
          numbers[k] = l;
          }
        catch ( Exception e )
          {
          }
        }
      }
    //
    return result;
    } // parseConfig

  //
  // Create error page
  //
  private String errorPage( String message, String reason )
    {
    // message and reason are inserted as given, so callers escape file names before passing them,
    // as doGet does with the query string.
    StringBuffer result = new StringBuffer( "" );
    //
    result.append( "<html>\n" );
    result.append( getHead() );
    result.append( "<body>\n" );
    result.append( "<font face=\"Arial\" size=+1>\n" );
    //
    result.append( "<br>" );
    result.append( message );
    if ( reason != null )
      {
      result.append( "<br>" );
      result.append( reason );
      }
    //
    result.append( "</font>\n" );
    //
    result.append( "<br><br>" + CPR + VERSION );
    //
    result.append( "</body>\n" );
    result.append( "</html>" );
    return result.toString();
    //
    } // errorPage
  //
  // Looks for the file
  //
  private File lookupFile ( String s )
    {
    // Absolute paths are used as given, and relative ones resolve under the path getRealPath
    // returns for the web application root. This serves both the configuration file and each log.
    File f = new File( s );
    if ( f.isAbsolute() )
      {
      return f;
      }
    else
      {
      String root = context.getRealPath( "/" );
      return new File( root, s );
      }
    }
  //
  } // class WebLog
//
//==================== End of file: WebLog.java =====================
//
