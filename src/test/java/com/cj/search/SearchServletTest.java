/*
 * Starts one embedded Tomcat on a free port, serving the web application from src/main/webapp, and
 * drives the search servlet over plain HTTP, checking the HTML or WML text that comes back. The
 * temporary folder and the Tomcat instance are shared by every test: the server starts once before
 * all tests and is torn down after them. Each test calls site to lay out its own documents and
 * configuration in a named subfolder, then sends requests through open and read, or the get, find
 * and titles shortcuts, and checks substrings or regex matches. All bytes are written and read as
 * ISO-8859-1, so test text round-trips one byte per character.
 */
package com.cj.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  Runs the web application (src/main/webapp with web.xml and the JSP view) in Tomcat 9
 *  and sends it HTTP requests; each test writes its own configuration and documents.
 */
public class SearchServletTest
{
  /**
   * Rooted under target by absolute path, so every generated configuration lies inside the working
   * directory; the servlet reads a configuration named in the query only from there.
   */
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder(new File("target").getAbsoluteFile());
  private static Tomcat tomcat;
  private static String base;                     // http://localhost:port
  /**
   * Captures the title from a numbered listing link; ">1.T-a.html</a>" yields "T-a.html". It
   * depends on site giving every title the T- prefix.
   */
  private static Pattern ITEM = Pattern.compile(">\\d+\\.(T-[^<]+)</a>");   // a listed item's title

  @BeforeClass
  public static void start() throws Exception
  {
    tomcat = new Tomcat();
    tomcat.setBaseDir(dir.newFolder("tomcat").getPath());
    // Port 0 lets the OS pick a free port; the real port is read back after start.
    tomcat.setPort(0);
    // Tomcat 9 creates its default connector only when this is called, so without it nothing would
    // listen.
    tomcat.getConnector();
    tomcat.addWebapp("",new File("src/main/webapp").getAbsolutePath());
    tomcat.start();
    base = "http://localhost:" + tomcat.getConnector().getLocalPort();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    tomcat.stop();
    tomcat.destroy();
  }

// writes NAME/docs/FILE with title T-FILE for each (FILE, body) pair and NAME/search.conf
// with root, web, tmp and the given lines; returns the configuration's path
  private static String site(String name,String conf,String... docs) throws Exception
  {
    // Arguments after conf come in pairs: the even index is the file name and the odd index is the
    // body. An odd count throws ArrayIndexOutOfBoundsException.
    File root = new File(dir.getRoot(),name + "/docs");
    for(int ix = 0;ix < docs.length;ix += 2)
      write(new File(root,docs[ix]),"<html><head><title>T-" + docs[ix] + "</title></head>\n<body>\n"
            + docs[ix+1] + "\n</body></html>\n");
    new File(dir.getRoot(),name + "/tmp").mkdirs();
    File cfg = new File(dir.getRoot(),name + "/search.conf");
    // Root is an absolute path and web is /docs/, so a.html is served as /docs/a.html. Each extra
    // conf line must end with a newline to stay a separate entry.
    write(cfg,"root=" + root + "\nweb=/docs/\ntmp=" + new File(dir.getRoot(),name + "/tmp") + "\n" + conf);
    return cfg.getPath();
  }

  private static void write(File fl,String text) throws Exception
  {
    // Creates parent folders so nested names such as private/c.html can be written.
    fl.getParentFile().mkdirs();
    Files.write(fl.toPath(),text.getBytes("ISO-8859-1"));
  }

  private static HttpURLConnection open(String url,String accept,String post) throws Exception
  {
    // Relative paths are prefixed with base; links taken from result pages are passed through the
    // same way.
    HttpURLConnection con = (HttpURLConnection)new URL(url.startsWith("http") ? url : base + url).openConnection();
    // Redirects are not followed, so a test can see the 302 status and its Location header.
    con.setInstanceFollowRedirects(false);
    if(accept != null)
      con.setRequestProperty("Accept",accept);
    if(post != null)
    {
      // Enabling output turns the request into a POST with the given body.
      con.setDoOutput(true);
      OutputStream out = con.getOutputStream();
      out.write(post.getBytes("ISO-8859-1"));
      out.close();
    }
    return con;
  }

  private static String read(HttpURLConnection con) throws Exception
  {
    // HttpURLConnection throws on getInputStream for status 400 and above, so error pages are read
    // from the error stream.
    InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
    ByteArrayOutputStream bf = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    for(int len;(len = in.read(chunk)) > 0;)
      bf.write(chunk,0,len);
    in.close();
    return bf.toString("ISO-8859-1");
  }

  private static String get(String url) throws Exception
  {
    return read(open(url,null,null));
  }

  private static String find(String conf,String words) throws Exception
  {
    // Only the words are encoded; "+apple" would otherwise decode as " apple" and lose the
    // required-word mark. The conf path is sent raw.
    return get("/find?conf=" + conf + "&search=" + URLEncoder.encode(words,"ISO-8859-1"));
  }

// the titles of the documents a search lists, in order of name
  private static String titles(String conf,String words) throws Exception
  {
    // The TreeSet sorts and removes duplicates, so checks do not depend on result order; its
    // toString gives the form "[T-a.html, T-b.html]".
    return new TreeSet(all(ITEM.matcher(find(conf,words)))).toString();
  }

  private static Vector all(Matcher mt)
  {
    Vector found = new Vector();
    while(mt.find())
      found.addElement(mt.group(1));
    return found;
  }

  @Test
  public void searchGetThroughInitParamListsSampleDocuments() throws Exception
  {
    // Uses no site: it relies on the configuration set as an init parameter in web.xml and on the
    // sample documents it names.
    String page = get("/search?search=tomato");
    assertTrue(page, page.contains("<p>1 documents found</p>"));
    assertTrue(page, page.contains("<a href=\"/docs/garden.html\">Garden Notes</a>"));
  }

  @Test
  public void searchPostTakesTheWholeQueryAsConfiguration() throws Exception
  {
    String conf = site("post","","a.html","apple","b.html","pear");
    // The whole query string is the configuration path, and the search field travels in the POST
    // body.
    String page = read(open("/find?" + conf,null,"search=apple"));
    assertTrue(page, page.contains("<a href=\"/docs/a.html\">1.T-a.html</a>"));
    assertFalse(page, page.contains("b.html"));
  }

  @Test
  public void pagingBarLinksEveryOtherStoredPage() throws Exception
  {
    // page=1 puts one document on each page, so four hits give page 1 plus linked pages 2, 3 and
    // 4.
    String conf = site("paging","page=1\n","a.html","apple","b.html","apple","c.html","apple","d.html","apple");
    Pattern link = Pattern.compile("<a href=\"([^\"]*id=[^\"]*)\">(\\d)</a>");
    String first = find(conf,"apple");
    TreeSet docs = new TreeSet(all(Pattern.compile(">1\\.(T-[^<]+)<").matcher(first)));
    Matcher mt = link.matcher(first);
    String numbers = "";
    while(mt.find())
    {
      numbers += mt.group(2);
      String page = get(mt.group(1));
      // With one document per page, the item on page N is numbered N.
      docs.addAll(all(Pattern.compile(">" + mt.group(2) + "\\.(T-[^<]+)<").matcher(page)));
      // Every page links the three other pages and never itself.
      assertEquals(3, all(link.matcher(page)).size());
      assertFalse(page, page.contains("\">" + mt.group(2) + "</a>"));
    }
    assertEquals("234", numbers);
    assertEquals("[T-a.html, T-b.html, T-c.html, T-d.html]", docs.toString());
    // An id that matches no stored page gets an error page instead of results.
    assertTrue(get("/find?conf=" + conf + "&id=12345").contains("Could not open this page"));
  }

  @Test
  public void wapCardsChainNextThroughEveryStoredCard() throws Exception
  {
    String[] docs = new String[40];
    for(int ix = 0;ix < 20;ix++)
    {
      // Twenty files d10.html to d29.html, each containing the word apple.
      docs[2*ix] = "d" + (ix + 10) + ".html";
      docs[2*ix+1] = "apple";
    }
    String conf = site("wap","",docs);
    HttpURLConnection con = open("/find?conf=" + conf + "&search=apple","text/vnd.wap.wml",null);
    String card = read(con);
    assertEquals("text/vnd.wap.wml", con.getContentType().split(";")[0]);
    assertTrue(card, card.contains("<p>20 documents found<br/></p>"));
    TreeSet found = new TreeSet();
    int cards = 1;
    Pattern next = Pattern.compile("<go href=\"([^\"]+)\">");
    // Follows each card's next link until a card has none, counting cards. The "&amp;" in the WML
    // href is turned back into "&" before the request.
    for(Matcher mt;(mt = next.matcher(card)).find();cards++)
    {
      found.addAll(all(ITEM.matcher(card)));
      card = read(open(mt.group(1).replace("&amp;","&"),"text/vnd.wap.wml",null));
      assertTrue(card, card.startsWith("<?xml"));
    }
    found.addAll(all(ITEM.matcher(card)));
    assertTrue("cards: " + cards, cards >= 3);
    assertEquals(20, found.size());
  }

  @Test
  public void wapErrorAndNotFoundCards() throws Exception
  {
    // title=Wap becomes the card title on both the not-found card and the error card.
    String conf = site("waperr","title=Wap\n","a.html","apple");
    String card = read(open("/find?conf=" + conf + "&search=zzz","text/vnd.wap.wml",null));
    assertTrue(card, card.contains("<card id=\"notfound\" title=\"Wap\">"));
    card = read(open("/find?conf=" + conf,"text/vnd.wap.wml",null));
    assertTrue(card, card.contains("<card id=\"secard\" title=\"Wap\">"));
    assertTrue(card, card.contains("could not find search field in the request"));
  }

  @Test
  public void notFoundShowsPageWithHeaderAndFooterOrRedirects() throws Exception
  {
    String conf = site("notfound","header=" + dir.getRoot() + "/notfound/head.html\nfooter="
                       + dir.getRoot() + "/notfound/foot.html\n","a.html","apple");
    // The header and footer files are written after site but before the request that reads them.
    write(new File(dir.getRoot(),"notfound/head.html"),"HEAD-TEXT");
    write(new File(dir.getRoot(),"notfound/foot.html"),"FOOT-TEXT");
    String page = find(conf,"zzz");
    assertTrue(page, page.matches("(?s).*HEAD-TEXT.*found no documents matching your query.*FOOT-TEXT.*"));
    // With notfound set, an empty result redirects to that page instead of rendering one.
    conf = site("redirect","notfound=/nothing.html\n","a.html","apple");
    HttpURLConnection con = open("/find?conf=" + conf + "&search=zzz",null,null);
    assertEquals(302, con.getResponseCode());
    assertTrue(con.getHeaderField("Location").endsWith("/nothing.html"));
  }

  @Test
  public void errorsForMissingConfigurationAndSearchField() throws Exception
  {
    assertTrue(get("/find").contains("Search: could not read configuration file"));
    assertTrue(get("/find?conf=" + dir.getRoot() + "/none.conf&search=apple").contains("could not read configuration file"));
    // a configuration in the query is read only inside the working directory
    File outside = File.createTempFile("search",".conf");
    outside.deleteOnExit();
    write(outside,"root=" + dir.getRoot() + "\nweb=/docs/\n");
    assertTrue(get("/find?conf=" + outside + "&search=apple").contains("could not read configuration file"));
    // the configuration's path holds the field name "search" but no "search=" parameter
    String conf = site("nofield","","a.html","apple");
    assertTrue(get("/find?conf=" + conf).contains("Search: could not find search field in the request"));
    assertTrue(get("/search").contains("Search: could not find search field in the request"));
  }

  @Test
  public void lookTakesTemplatesColoursCharsetAndWindow() throws Exception
  {
    File home = new File(dir.getRoot(),"look");
    // From the checks below: in t1 $N is the hit count ("Found 2"); in t2 it is the item number,
    // next to $U URL, $T title and $S size ("[1|/docs/a.html|T-a.html|1K]").
    write(new File(home,"t1.html"),"Found $N");
    write(new File(home,"t2.html"),"[$N|$U|$T|$S]");
    write(new File(home,"t3.html"),"Go to:");
    String conf = site("look","template1=" + home + "/t1.html\ntemplate2=" + home + "/t2.html\ntemplate3="
                       + home + "/t3.html\npage=1\ntitle=My Title\nbgcolor=#112233\nforecolor=#445566\n"
                       + "face=Arial\nsize=2\ncharset=UTF-8\n","a.html","apple","b.html","apple");
    HttpURLConnection con = open("/find?conf=" + conf + "&search=apple",null,null);
    String page = read(con);
    // Spaces are removed because the header may read "text/html; charset=UTF-8".
    assertEquals("text/html;charset=UTF-8", con.getContentType().replace(" ",""));
    assertTrue(page, page.contains("<title>My Title</title>"));
    assertTrue(page, page.contains("<body bgcolor=\"#112233\">\n<font color=\"#445566\" face=\"Arial\" size=\"2\">"));
    // page=1 shows only one of the two hits, so either a or b may be listed.
    assertTrue(page, page.matches("(?s).*Found 2.*\\[1\\|/docs/(a|b)\\.html\\|T-(a|b)\\.html\\|1K\\].*Go to:.*"));
    conf = site("window","open=1\nwindow=width=300\n","a.html","apple");
    page = find(conf,"apple");
    // open=1 with window opens the link through the script function f, with window name search0
    // and the given features; without window it uses target _blank.
    assertTrue(page, page.contains("<a href=\"javascript:f('/docs/a.html','search0','width=300');\">1.T-a.html</a>"));
    conf = site("blank","open=1\n","a.html","apple");
    assertTrue(find(conf,"apple").contains("<a href=\"/docs/a.html\" target=\"_blank\">1.T-a.html</a>"));
  }

  @Test
  public void forwardHandsFoundItemsToTheView() throws Exception
  {
    // forward hands the hits to the JSP view, which lists titles without item numbers.
    String conf = site("forward","forward=/results.jsp\n","a.html","apple","b.html","pear");
    String page = find(conf,"apple");
    assertTrue(page, page.contains("<a href=\"/docs/a.html\">T-a.html</a>"));
    assertFalse(page, page.contains("b.html"));
    assertTrue(find(conf,"zzz").contains("found no documents matching your query"));
  }

  @Test
  public void configurationIsReadAgainWhenItsFileChanges() throws Exception
  {
    String conf = site("reload","title=First\n","a.html","apple");
    assertTrue(find(conf,"apple").contains("<title>First</title>"));
    File cfg = new File(conf);
    long modified = cfg.lastModified();
    write(cfg,new String(Files.readAllBytes(cfg.toPath()),"ISO-8859-1").replace("First","Second"));
    // Moving the timestamp 5 seconds ahead makes the change visible even where the filesystem
    // stores times coarsely.
    cfg.setLastModified(modified + 5000);
    assertTrue(find(conf,"apple").contains("<title>Second</title>"));
  }

  @Test
  public void wordRulesRequiredExcludedAndCaseSensitive() throws Exception
  {
    String conf = site("words","","a.html","apple banana","b.html","apple cherry","c.html","Apple pie","d.html","banana");
    assertEquals("[T-a.html, T-b.html, T-c.html]", titles(conf,"apple"));
    assertEquals("[T-c.html]", titles(conf,"Apple"));
    // The words are optional: a and d match banana, and c matches pie but is dropped for
    // containing the excluded, case-sensitive Apple.
    assertEquals("[T-a.html, T-d.html]", titles(conf,"banana pie -Apple"));
    assertEquals("[T-a.html]", titles(conf,"+apple +banana"));
    assertEquals("[T-a.html, T-c.html]", titles(conf,"apple -cherry"));
  }

  @Test
  public void fileRulesExtensionExcludedFolderAndSkippedTags() throws Exception
  {
    String conf = site("files","ext=html\nexclude=private\nskiptags=1\n","a.html","apple","b.txt","apple",
                       "private/c.html","apple","news/d.html","apple","e.html","<p class=\"apple\">pear</p>");
    // ext=html drops b.txt, exclude=private drops private/c.html, and skiptags=1 ignores the apple
    // inside e.html's tag attribute.
    assertEquals("[T-a.html, T-news/d.html]", titles(conf,"apple"));
  }
}
