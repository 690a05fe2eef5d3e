package com.cj.search;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class SearchServlet extends HttpServlet implements SearchConst
{
  private static Object fict = new Object();                  // fictitious object to set the flag in array
  private static Object SessionIdLock = new Object();         // session id lock
  private Hashtable cfgs = null;                              // pointer to config file cache
  private static String NEWLINE = "\n";                       // by default UNIX
  private static String separator = "\\";                     // by default Windows
  private ServletContext context;
  private static Random rand;

  // Initialize global variables
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    // initialize configuration
    NEWLINE = System.getProperty("line.separator");
    separator = System.getProperty("file.separator");
    context = config.getServletContext();
    // get config file cache
    if((cfgs = (Hashtable)context.getAttribute("srchcnfgs2004")) == null)
    {
      cfgs = new Hashtable();
      context.setAttribute("srchcnfgs2004", cfgs);
    }
    rand = new Random();
    System.out.println("SearchServlet &nbsp;&copy;&nbsp;<a href=\"mailto:info@examplesoft.example\">Examplesoft</a> 2000-2002 ver. 2.2");
  }

/**
 *	Process the HTTP Get request
 */
  public void doGet(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException 
  {
    doPost(request, response);
  }

/**
 *	Process the HTTP Post request
 */
  public void doPost(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException 
  {
    boolean wap = false;						// wap client
		String requestURL,						// complete request path
					 encoded,							// encoded search string
					 id,		                // file id
					 conf,		                // config file path
					 body,							// final page for client
					 enc,                   // encoding
           forward = null;        // forward
		// build the request URL
		requestURL = HttpUtils.getRequestURL(request).toString();
		int pos;
		if((pos = requestURL.indexOf("?")) > 0)				// discard all after "?"
			requestURL = requestURL.substring(0,pos);               

		encoded = request.getQueryString();
		// check where is the conf (in the request parameter or...)?
		if(encoded == null && getInitParameter("conf") == null)
		{
			errorMessage("Search: could not read configuration file",null,request,response);
			return;
		}
		// obtain conf file name
		if((conf = getInitParameter("conf")) == null)
		{
			// configuration file in the parameters?
			if((conf = getFromQuery(encoded,"conf=")).length() == 0)
				conf = encoded;
			// a configuration named in the query stays inside the working directory
			if(!new File(conf).getCanonicalFile().toPath().startsWith(new File("").getCanonicalFile().toPath()))
				conf = "";
		}
		// get the page id - name of a previously stored result page
		id = getFromQuery(encoded,"id=");
		// register config file
		Hashtable tbl = registerConfig(conf);
		if(tbl == null)
		{
			errorMessage("Search: could not read configuration file",null,request,response);
			return;
		}
		// set the data
		String tmp = null;
    String FIELD = (String)tbl.get("FIELD");
		if(id.length() == 0 && (tmp = request.getParameter(FIELD)) != null)
    {
      enc = (String)tbl.get("encoding");
      tmp = getFromRequest(request,tmp,enc);
    }
		if(tmp == null && id.length() == 0 && 
       (tmp = urldec(getFromQuery(encoded,FIELD + "="))).length() == 0)
		{
			errorMessage("Search: could not find " + FIELD 
                  + " field in the request",tbl,request,response);
			return;
		}
		// check for a WAP client
		String accept = request.getHeader("Accept");
		if(accept != null && accept.indexOf("wap.wml") >= 0)
			wap = true;
		// check if request is for the previously created page
		if(id.length() > 0)
			body = showFile(tbl,id,wap);
		else													// search through the web site
			body = proceedData(tmp,tbl,requestURL,conf,wap,request);
    // process forward
    if((forward = (String)tbl.get("forward")) != null)
    {
      try 
      {
        context.getRequestDispatcher(forward).forward(request,response);
      }
      catch(Exception ex)
      {
        errorMessage("Search: could not forward request to " 
                  + forward,tbl,request,response);
      }
      return;
    }
    // check body length
		if(body.length() == 0)
    {
      // check for 'notfound' redirect
      // but not for wap
      String redir;
      if((redir = (String)tbl.get("notfound")) != null && !wap)
      {
        response.sendRedirect(response.encodeRedirectURL(redir));
      }
      else
        notFound(tbl,request,response);				// send "section not found" page
    }
		else																	// or present the search results
		{
      if(wap)
			  response.setContentType("text/vnd.wap.wml");
		  else 
      {
        String charset = (String)tbl.get("charset");
        if(charset == null)
          response.setContentType("text/html");
        else
          response.setContentType("text/html; charset=" + charset);
      }
			PrintWriter out = response.getWriter();
			out.println(body);												// print the result
			out.flush();
			out.close();
		}
  }

// this method is only called when there is no data to present
  private void notFound(Hashtable tbl,HttpServletRequest request,HttpServletResponse response) 
    throws IOException
  {
    PrintWriter out = null;					// default output writer to response
    
    String accept = request.getHeader("Accept");
 		if(accept != null && accept.indexOf("wap.wml") >= 0)
		{
			response.setContentType("text/vnd.wap.wml");
			out = response.getWriter();
			out.println("<?xml version=\"1.0\"?>");
			out.println("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" " +
									"\"http://www.wapforum.org/DTD/wml_1.1.xml\">");
			out.println("<wml>");
			out.println("<card id=\"notfound\" title=\"" + tbl.get("title") + "\">");
			out.println("<p>found no documents matching your query<br/>" +
                  "(c) Examplesoft ver. 2.2</p>");
			out.println("</card>");
			out.println("</wml>");
		}
		else
		{
			response.setContentType("text/html");
			out = response.getWriter();
			out.println("<html>");
			out.println("<head>");
			out.println("<title>" + tbl.get("title") + "</title>");
			out.println("</head>");
      out.println("<body>");
      
      String hdr;
      if((hdr = (String)tbl.get("header")) != null)
        out.println(getFile(hdr));

			out.println("<br><br>found no documents matching your query");
      
      String ftr;
      if((ftr = (String)tbl.get("footer")) != null)
        out.println(getFile(ftr));
			out.println("<br><br>&nbsp;&copy;&nbsp;<a href=\"mailto:info@examplesoft.example\">Examplesoft</a> 2000-2002 ver. 2.2");
			out.println("</body>");
			out.println("</html>");
		}
		if(out != null)
    {
      out.flush();
      out.close();
    }  
  }

// print the error message to the response stream
  private void errorMessage(String msg,Hashtable tbl,HttpServletRequest request,HttpServletResponse response) 
    throws IOException
  {
    PrintWriter out = null;					// default output writer to response
    
    String accept = request.getHeader("Accept");
 		if(accept != null && accept.indexOf("wap.wml") >= 0)
		{
			response.setContentType("text/vnd.wap.wml");
			out = response.getWriter();
			out.println("<?xml version=\"1.0\"?>");
			out.println("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" " +
									"\"http://www.wapforum.org/DTD/wml_1.1.xml\">");
			out.println("<wml>");
			out.println("<card id=\"secard\" title=\"" + 
                  (tbl == null ? "Examplesoft search" : tbl.get("title")) + "\">");
			out.println("<p>" + msg + "</p>");
			out.println("</card>");
			out.println("</wml>");
		}
		else
		{
			response.setContentType("text/html");
			out = response.getWriter();
			out.println("<html>");
			out.println("<head>");
			out.println("<title>" + (tbl == null ? "Examplesoft search" 
                  : tbl.get("title")) + "</title>");
			out.println("</head>");
      out.println("<body>");
			out.println("<br><br>" + msg);
			out.println("</body></html>");
		}
		if(out != null)
    {
      out.flush();
      out.close();
    }  
  }

/**
 *  Parses the search String to the objects stored in the Object[]
 *  [0] - fict reference if at least one case-insensitive search
 *  [1] - String[] of positive searches
 *  [2] - String[] of necessary searches
 *  [3] - String[] of negative searches
 *  Each array holds pairs: case marker ("" - case-sensitive, "1" - not) and pattern.
 */
  private Object[] prepareRequest(String search)
  {
    Object ret[] = {null,null,null,null};
    String arg = search.trim();
    // no necessary search
    if(arg.length() == 0) 
      return ret;
    // parse the search string retrieving the arguments
    String cl = " %$/#_\t";		      // token delimiters
    StringTokenizer stk = new StringTokenizer(arg,cl);	  // break the string into tokens
    Vector negative = new Vector();		// negative arguments
    Vector absolute = new Vector();		// necessary arguments
    Vector positive = new Vector();		// positive arguments
    String tk;
    boolean caseInsensitive = false;  // at least one case-insensitive pattern
    // parse the search string
    while(stk.hasMoreTokens())
    {
      tk = stk.nextToken();
      if(tk.charAt(0) == '-')               // exclude pattern?
      {
        tk = tk.substring(1);
        if(tk.length() > 0)
        {
          if(isCapital(tk.charAt(0)))       // upper case
          {
            negative.addElement("");
            negative.addElement(tk);
          }
          else                                  // lower case
          {
            caseInsensitive = true;
            negative.addElement("1");
            negative.addElement(tk.toUpperCase());
          }
        }
      }
      else if(tk.charAt(0) == '+')          // necessary pattern?
      {
        tk = tk.substring(1);
        if(tk.length() > 0)
        {
          if(isCapital(tk.charAt(0)))       // upper case
          {
            absolute.addElement("");
            absolute.addElement(tk);
          }
          else                                  // lower case
          {
            caseInsensitive = true;      
            absolute.addElement("1");
            absolute.addElement(tk.toUpperCase());
          }
        }
      }
      else                                  // positive pattern?
      {
        
        if(isCapital(tk.charAt(0)))         // upper case
        {
          positive.addElement("");
          positive.addElement(tk);
        }
        else                                    // lower case
        {
          caseInsensitive = true;      
          positive.addElement("1");
          positive.addElement(tk.toUpperCase());
        }
      }
    }
    // at least one case-insensitive pattern...
    if(caseInsensitive)
    {
      ret[0] = fict;
    }
    // copy necessary patterns
    if(absolute.size() > 0)
    {
      ret[2] = new String[absolute.size()];
      for(int ix = 0;ix < absolute.size();ix++)
      {
        ((String[])ret[2])[ix] = (String)absolute.elementAt(ix);
      }
    }
    // copy negative patterns
    if(negative.size() > 0)
    {
      ret[3] = new String[negative.size()];
      for(int ix = 0;ix < negative.size();ix++)
      {
        ((String[])ret[3])[ix] = (String)negative.elementAt(ix);
      }
    }
    // copy positive patterns to return
    if(positive.size() > 0)
    {
      ret[1] = new String[positive.size()];
      for(int ix = 0;ix < positive.size();ix++)
      {
        ((String[])ret[1])[ix] = (String)positive.elementAt(ix);
      }
    }
    return ret;
  }

  private boolean isCapital(char chr)
  {
    return chr >= 'A' && chr <= 'Z';
  }

// search through the data
  private String proceedData(String req,Hashtable tbl,String requestURL,String conf,boolean wap,HttpServletRequest request)
  {
    Object preparedArg[] = prepareRequest(req);
    String root;
    String ext;
    int page;                // results per page
    String web;               // web root
    String forward;
    // get specific parameters
    root = (String)tbl.get("root");
    ext = (String)tbl.get("ext");
    try
    {
      page = Integer.parseInt((String)tbl.get("page"));
    }
    catch(Exception exc)
    {
      page = 30;
    }
    web = (String)tbl.get("web");
    forward = (String)tbl.get("forward");
    // scan the web site directory contents with this search
    Vector result = null;
    if(preparedArg[1] != null || preparedArg[2] != null || preparedArg[3] != null)
      result = scanDirectory(preparedArg,root,ext,tbl);
    // process the search results
    if(result != null && result.size() > 0)
    { 
      // check for forward call
      if(forward != null)
      {
        return JSPResults(result,root,web,request,wap);
      }
      // present the result and return
      if(wap)
        return wapResults(tbl,conf,requestURL,root,web,result);
      else
        return htmlResults(tbl,conf,requestURL,root,web,page,result);
    }
    else
      return "";
  }

// store result beans in the request for the forward target
  private String JSPResults(Vector arg,String root, String web, HttpServletRequest request,boolean wap)
  {
    if(arg == null) return "Ok";
    if(arg.size() == 0) return "Ok";
    Vector copy = new Vector();
    for(int ix = 0;ix < arg.size();ix++)
      copy.addElement(new ItemBean((String)arg.elementAt(ix),root,web,wap));
    request.setAttribute("srchpckgcj2004",copy);
    return "Ok";
  }

// case: build and return HTML result
  private String htmlResults(Hashtable tbl,String conf,String requestURL,String root,String web,int page,Vector arg)
  {
    StringBuffer bf = new StringBuffer("");
    StringBuffer ret = new StringBuffer("");
    Vector vct = new Vector();
    // get config params
    String tmp = (String)tbl.get("tmp");
    String font = getFont(tbl);
    String window = (String)tbl.get("window");
		String pages = (String)tbl.get("pages");
		String invite = "";
    // some default values
    String bid = null;												// current page id
    String id = getId();		      						// session id
		int index = 0;                            // file results counter
    int pg = Integer.parseInt(pages);         // pages on the panel
    int accpg = 0;                            // accounted pages
    int barPages = 0;                         // pages counted in the current bar
    int barStart = 0;                         // first page of the current bar
    boolean openWindow 
        = tbl.get("open").equals("1");                  // new window opener
    // define the value of query word
    if(getInitParameter("conf") == null)  
      invite += "conf=" + conf + "&";
    // get the tmp path
    if(tmp != null && (!tmp.endsWith(separator)))
      tmp += separator;
    // determine the number of result pages
    int count = 0;                        
    if(arg.size() <= page)
      count = 1;
    else if(arg.size()%page == 0)
      count = arg.size()/page;
    else
      count = arg.size()/page + 1;
    // build the array of page ids
    for(int ix = 0;ix < count;ix++)
    {
      vct.addElement(id + (ix+1));
    }
    // start page built-ups
    bf.append("<html>\n");
    bf.append("<head><title>" + tbl.get("title") + "</title></head>\n");
    bf.append("<body bgcolor=\"" + tbl.get("bgcolor") + "\">\n");
    bf.append(font + NEWLINE);
    
    // get the header
    String tmpstr = null;
    if((tmpstr = (String)tbl.get("header")) != null)
      bf.append(getFile(tmpstr));

    // script to open results in a new window
    if(openWindow && window != null)
    {
      bf.append("<script language=\"JavaScript\">\n");
      bf.append("function f(a,b,c) { window.open(a,b,c); }\n");
      bf.append("</script>\n");
    }
    
    // get the template of general info line
    if((tmpstr = (String)tbl.get("template1")) != null)
      bf.append(prepareTemplate1(tmpstr,arg.size()));
    else
      bf.append("<br>" + arg.size() + " documents found" + "<br>");
    
    bf.append("<br>\n");

    // get the template of each item
    String itemtmpl = (String)tbl.get("template2");

    // iterate through all the file list
    while(index < arg.size())
    {
      if(itemtmpl != null)
      bf.append(prepareTemplate2(itemtmpl,
                                 index,
                                 ItemBean.getURL((String)arg.elementAt(index),root,web,false),
                                 ItemBean.getTitle((String)arg.elementAt(index),root,web,false),
                                 getLastModified((String)arg.elementAt(index)),
                                 getSize((String)arg.elementAt(index))));
      else                    // normal built-up 
      {
        bf.append("<a href=\"");
        if(openWindow && window != null)
          bf.append("javascript:f('");
        bf.append(ItemBean.getURL((String)arg.elementAt(index),root,web,false));
        if(openWindow && window != null)
        {
          bf.append("','search"+index+"'");
          if(window != null)
            bf.append(",'" + window + "'");
          bf.append(");");
        }
        if(openWindow && window == null)
          bf.append("\" target=\"_blank\"");
        else
          bf.append("\"");
        bf.append(">" + (index+1) + ".");
        bf.append(ItemBean.getTitle((String)arg.elementAt(index),root,web,false));
        bf.append("</a>");
        bf.append("<br>\n");
        bf.append("URL: ");
        bf.append(ItemBean.getURL((String)arg.elementAt(index),root,web,false));
        bf.append("<br>\n");
        bf.append(getInfo((String)arg.elementAt(index)));
        bf.append("<br><br>\n");
      }
      index++;
      // partial page?
      if(index%page == 0 || index == arg.size())
      {
        accpg++;
        // display page bar if needed
        if(count > 1)
        {
          // get the template of page string
          if((tmpstr = (String)tbl.get("template3")) != null)
            bf.append(tmpstr);
          else
            bf.append("Pages:");
          // link back to the previous bar
          if(barStart > 0)
          {
            bf.append("&nbsp;<a href=\"" + requestURL + 
              "?" + invite +
              "id=" + id + barStart +
              "\" style=\"{text-decoration:none}\">" + "&lt;&lt;" + "</a>");
          }
          int ix = 0;
          for(int i = barStart;i < vct.size();i++)
          {
            ix++;
            if(ix > pg)
            {
              bf.append("&nbsp;<a href=\"" + requestURL + 
                "?" + invite +
                "id=" + vct.elementAt(i) +
                "\" style=\"{text-decoration:none}\">" + ">>" + "</a>");
              break;
            }
            // don't make link to the current page
            if(accpg == i+1)
            {
              bf.append("&nbsp;" + (i+1));
            }
            else
            {
              bf.append("&nbsp;<a href=\"" + requestURL + 
                "?" + invite +
                "id=" + vct.elementAt(i) +
                "\">" + (i+1) + "</a>");
            }
          }
          // move to the next bar when the current one is full
          if(++barPages >= pg)
          {
            barStart += pg;
            barPages = 0;
          }
        }
        // get the footer
        if((tmpstr = (String)tbl.get("footer")) != null)
          bf.append(getFile(tmpstr));
        bf.append("<br><br>&nbsp;&copy;&nbsp;<a href=\"mailto:info@examplesoft.example\">Examplesoft</a> 2000-2002 ver. 2.2");
				bf.append("\n</font></body></html>\n");
        
        if(index == page)           // if first page, show it
          ret.append(bf.toString());
        else if(arg.size() <= page)
        {
          if(index == arg.size())
            ret.append(bf.toString());
        }
        // define the current file
        if(index == arg.size())
          bid = (String)vct.elementAt(vct.size()-1);
        else
          bid = (String)vct.elementAt(index/page-1);
        if(tmp != null)
          writeFile(tmp,bid,bf.toString());
        // initialize the new page
        if(index != arg.size())
        {
          bf.setLength(0);
          bf.append("<html>\n");
          bf.append("<head><title>" + tbl.get("title") + "</title></head>\n");
          bf.append("<body bgcolor=\"" + tbl.get("bgcolor") + "\">\n");
          bf.append(font + NEWLINE);
					// get the header
          if((tmpstr = (String)tbl.get("header")) != null)
            bf.append(getFile(tmpstr));
          // script to open results in a new window
          if(openWindow && window != null)
          {
            bf.append("<script language=\"JavaScript\">\n");
            bf.append("function f(a,b,c) { window.open(a,b,c); }\n");
            bf.append("</script>\n");
          }
        }
      }
    }
    return ret.toString();
  }

  private String wapResults(Hashtable tbl,String conf,String requestURL,String root,String web,Vector arg)
  {
    StringBuffer bf = new StringBuffer("");
    StringBuffer part = new StringBuffer("");
    // get config params
    String tmp = (String)tbl.get("tmp");
    StringBuffer ret = new StringBuffer();
    // some default values
    String nid = null;                        // next page id
    String bid = null;                        // current page id
		int index = 0;                            // results counter
    int page = 0;                             // wap cards counter 
    final int wappagesize = 800;
    // get the tmp path
    if(tmp != null && (!tmp.endsWith(separator)))
      tmp += separator;
    // start page built-ups
    bf.append("<?xml version=\"1.0\"?>\n");
		bf.append("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" " +
								"\"http://www.wapforum.org/DTD/wml_1.1.xml\">\n");
		bf.append("<wml>\n");
    bf.append("<card id=\"sresult\" title=\"" + tbl.get("title") + "\">\n");
    bf.append("<p>" + arg.size() + " documents found<br/></p>\n");
    // iterate through all the file list
    while(index < arg.size())
    {
      // produce part of the reply
      // title
      part.append("<p>");
      part.append("<a href=\"");
      part.append(ItemBean.getURL((String)arg.elementAt(index),root,web,true));
      part.append("\"");
      part.append(">" + (index+1) + "." + ItemBean.getTitle((String)arg.elementAt(index),root,web,true) + "</a>");
      part.append("<br/>\n");
      // URL
      part.append("URL: " + ItemBean.getURL((String)arg.elementAt(index),root,web,true));
      part.append("<br/>\n");
      // info
      part.append(getInfo((String)arg.elementAt(index)));
      part.append("<br/>\n");
      part.append("</p>\n");
      index++;
      // if it's time for the 'next page'
      if(part.length() >= wappagesize || index == arg.size())
      {
        // calculate stuff
        page++;
        if(index != arg.size())                 // next page reference, NOTA BENE
        {
          nid = getId(); 
          bf.append("<do type=\"accept\" label=\"Next\">\n");
					if(getInitParameter("conf") != null)
						bf.append("<go href=\"" + requestURL + "?" + 
												"id=" + nid +
												"\">\n");
					else
						bf.append("<go href=\"" + requestURL + "?" + 
												"conf=" + conf + "&amp;" +
												"id=" + nid +
												"\">\n");
          bf.append("</go>\n");
          bf.append("</do>\n");
        }
        // add part to the main bf
        bf.append(part.toString());
        bf.append("</card>\n");
        bf.append("</wml>\n");
        // now process bids
        if(bid == null)         // the first page goes to the client
        {
          ret.append(bf.toString());
        }
        else                    // otherwise process previous page
        {
          if(tmp != null)             // and that if only tmp is really there
          {
            writeFile(tmp,bid,bf.toString());
          }
        }
        // if not the end, then continue
        if(index != arg.size())
        {
          part.setLength(0);          // clear the part's buffer
          bf.setLength(0);            // clear the buffer
          bid = nid;                  // define the current file
          // initialize the new page and start concatenate strings again
          bf.append("<?xml version=\"1.0\"?>\n");
          bf.append("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" " +
                    "\"http://www.wapforum.org/DTD/wml_1.1.xml\">\n");
          bf.append("<wml>\n");
          bf.append("<card id=\"sresult" + index + "\" title=\"" + tbl.get("title") + "\">\n");
        }
      }
    }
    return ret.toString();
  }

  private void writeFile(String tmp,String bid,String str)
  {
    try
    {
      FileWriter fwr = new FileWriter(tmp + bid,true);
      PrintWriter wrt = new PrintWriter(fwr);
      wrt.println(str);
      wrt.flush();
      wrt.close();
      fwr.close();
    }
    catch(Exception exc)
    {
      log("Search: could not write result page " + tmp + bid,exc);
    }
  }

  private String getInfo(String fname)
  {
    File fl = new File(fname);
    return "Last modified on: <i>" + (new Date(fl.lastModified())) 
            + "</i> Size: <i>" + (fl.length()/1024 + 1) + "K</i>";
  }

  private String getSize(String fname)
  {
    File fl = new File(fname);
    return "" + (fl.length()/1024 + 1) + "K";
  }

  private Date getLastModified(String fname)
  {
    File fl = new File(fname);
    return new Date(fl.lastModified());
  }

  private String getText(String arg)
  {
    return "";
  }

  // constructs the font tag
  private String getFont(Hashtable tbl)
  {
    String fn = "<font color=\"" + tbl.get("forecolor") + "\"";
    String tmp = null;
    if((tmp = (String)tbl.get("face")) != null)
    {
      fn += " face=\"" + tmp + "\"";
    }
    if((tmp = (String)tbl.get("size")) != null)
    {
      fn += " size=\"" + tmp + "\"";
    }
    fn += ">";
    return fn;
  }

/**
 *	Method defines what files match given search pattern. It is used itself recursively
 *  @param preparedArg - prepared search patterns;
 *  @param initialDir - directory to scan;
 *  @param ext - accepted file extensions.
 *  @return Vector of the results.
 */
 private Vector scanDirectory(Object[] preparedArg,String initialDir,String ext,Hashtable tbl)
 {
   Vector results = new Vector();		// results store
   File fl = new File(initialDir);		// get the directory object
   if(fl == null)											// validate the object
        return results;
    if(fl.isDirectory() && fl.canRead())	// check whether it is a directory
    {
      String[] list = null;						// files list for the directory
      File tmpfl;                       // temporary filepath
      String subdir = null;             // subdirectory extracted from the filepath
      String fext;                      // file extension
      int dotpos;                       // file extension dot positon
      list = fl.list();
      Vector subres = null;							// subresults storage
      for(int ix = 0;ix < list.length;ix++)
      {
        subdir = list[ix];
        if(subdir.equals(".") ||
           subdir.equals("..")) continue;
        tmpfl = new File(initialDir,subdir);
        if(tmpfl == null ||							// validate the object
           (!tmpfl.canRead()))				          // check whether the file can be read
           continue;
        // rebuild the directory/file string
        if(initialDir.endsWith(separator))
          subdir = initialDir + subdir;
        else
          subdir = initialDir + separator + subdir;
        if(tmpfl.isDirectory())
        {
          // check is the directory read allowed
          if(validDirectory(subdir,tbl))
          {
          // subdirectory search and finding
           subres = scanDirectory(preparedArg,subdir,ext,tbl);
           for(int ic = 0;ic < subres.size();ic++)
             results.addElement(subres.elementAt(ic));
          }
        }
        else															// a file in this directory
        {
          // check up the extension of the file
          if((dotpos = list[ix].lastIndexOf(".")) > 0
             && dotpos != list[ix].length()-1)
            fext = list[ix].substring(dotpos+1).toUpperCase();
          else
            fext = ".";
          // use the extension replacement scheme
          if(ext.indexOf("," + fext + ",") >= 0 
             && checkFile(tmpfl,preparedArg,tbl))
              results.addElement(subdir);
        }
      }
    }
    return results;
 }

/**
 *	Method defines whether the file matches the searching patterns
 *  @param fl - file pointer
 *  @param preparedArg - prepared search patterns;
 *  @param tbl - configuration.
 *  @return true if all the conditions are satisfied
 */
  boolean checkFile(File fl,Object preparedArg[],Hashtable tbl)
  {
    boolean accountPositive = false;    // positive arguments
    boolean skip = "1".equals(tbl.get("skiptags"));
    String tmp = "";
    String posar[] = {null};
    Hashtable found = new Hashtable();
    int ndx;
    int pos;
    // open the file for read operations
    try
    {
      BufferedReader buf = new BufferedReader(new InputStreamReader(new FileInputStream(fl)));
      String data = null;
      // read every line from the file
      while((data = buf.readLine()) != null)
      {
        data = data.trim();
        // check the line against search patterns
        if(skip)
        {
          data = removeTags(data);
        }
        if(data.length() > 0)
        {
          // if at least one case-insensitive 
          // always maintain the upper case of data
          if(preparedArg[0] != null)
            tmp = data.toUpperCase();
          // exclude words
          if(preparedArg[3] != null)
          {
            posar = (String[])preparedArg[3];
            // exclude
            for(ndx =0;ndx <= posar.length-2;ndx+=2)
            {
              if(posar[ndx].length() == 0)
                pos = data.indexOf(posar[ndx+1]);
              else
                pos = tmp.indexOf(posar[ndx+1]);
              if(pos >= 0)
              {
                buf.close();
                return false;
              }
            }
          }
          // include words
          if(preparedArg[1] != null && (!accountPositive))
          {
            posar = (String[])preparedArg[1];
            for(ndx =0;ndx <= posar.length - 2;ndx+=2)
            {
              if(posar[ndx].length() == 0)
                pos = data.indexOf(posar[ndx+1]);
              else
                pos = tmp.indexOf(posar[ndx+1]);
              if(pos >= 0)
              {
                accountPositive = true;
              }
            }
          }
          // necessary words: collect the distinct ones found
          if(preparedArg[2] != null)
          {
            posar = (String[])preparedArg[2];
            for(ndx =0;ndx <= posar.length - 2;ndx+=2)
            {
              if(found.size()*2 >= posar.length)
                break;
              if(posar[ndx].length() == 0)
                pos = data.indexOf(posar[ndx+1]);
              else
                pos = tmp.indexOf(posar[ndx+1]);
              if(pos >= 0)
              {
                found.remove(posar[ndx+1]);
                found.put(posar[ndx+1],"1");
              }
            }
          }
        }
      }
      buf.close();
    }
    catch(Exception exc) {}
    // absolute check up?
    if(preparedArg[2] != null)
    {
      posar = (String[])preparedArg[2];
      return found.size()*2 == posar.length;
    }
    else if(preparedArg[1] == null) return true;
    // if at least one positive is there
    return accountPositive;
  }

// utility method to remove tags from a text line
  private String removeTags(String data)
  {
    StringBuffer bf = new StringBuffer("");
    char chr;
    int js = 0;
    for(int ix = 0;ix < data.length();ix++)
    {
      chr = data.charAt(ix);
      if(chr == '<')
        js++;
      else if(chr == '>')
        js--;
      else
        if(js == 0)
          bf.append(chr);
    }
    if(js != 0)
      return data;
    else
      return bf.toString().trim();
  }

/**
 *  Method provides the possibility for the services to register 
 *  specific configuration. Registered object is a Hashtable with one of the keys:
 *  <ul>
 *    <li>root - root directory for files</li>
 *    <li>tmp - temporary directory for the search results</li>
 *    <li>web - web-site URL for file exposures</li>
 *    <li>FIELD - searched field indentifier</li>
 *    <li>encoding - request parameters encoding</li>
 *    <li>exclude - directories to be excluded from search</li>
 *    <li>charset - charset to use in sending response</li>
 *    <li>header - header file</li>
 *    <li>footer - footer file</li>
 *    <li>bgcolor - page's background color</li>
 *    <li>forecolor - page's text color</li>
 *    <li>window - new window parameters</li>
 *    <li>title - page title</li>
 *    <li>open - whether anchor tag in results page should open new window</li>
 *    <li>page - how many results on a page</li>
 *    <li>pages - how many pages in clickbar</li>
 *    <li>ext - search extensions</li>
 *  </ul>
 *  @param cfg - configuration file path, also the cache id.
 *  @return Hashtable representing services configuration.
 */
  private Hashtable registerConfig(String cfg)
  {
    // get cached config and validate its relevance to the latest version
    Hashtable tbl = null;
    if((tbl = (Hashtable)cfgs.get(cfg)) != null)
    {
      // check it is relevant
      String modf = (String)tbl.get("edited");
      File fl = new File(cfg);
      if(!modf.equals("" + fl.lastModified()))
      {
        tbl = readConfig(cfg);
        if(tbl == null) return null;			// file not found
        cfgs.remove(cfg);
        cfgs.put(cfg,tbl);
      }
      return tbl;
    }
    else					// or read the file and cache it
    {
      tbl = readConfig(cfg);
      if(tbl == null) return null;			// file not found
      cfgs.put(cfg,tbl);
      return tbl;
    }
  }

// read the configuration file
  private Hashtable readConfig(String fname)
  {
    Hashtable tbl = new Hashtable();		// config Hashtable
    String data = null;
    try
    {
      BufferedReader buf = new BufferedReader(new InputStreamReader(new FileInputStream(fname)));
      // read config data
      int idx;
      while((data = buf.readLine()) != null)
      {
        // retrieve every configuration definition
        data = data.trim();
        if(data.length() < 3 ||
           data.charAt(0) == '#') continue;
        if(data.startsWith("//")) continue;
        if(((idx = data.indexOf("=")) <= 0) || idx == data.length()-1) continue;
        tbl.put(data.substring(0,idx).trim(),data.substring(idx+1).trim());
      }
      buf.close();
      File fl = new File(fname);
      tbl.put("edited", "" + fl.lastModified());
    }
    catch(Exception exc)				// don't register 
    {
      return null;
    }
    if(tbl.get("FIELD") == null)
      tbl.put("FIELD","search");
    if(tbl.get("bgcolor") == null)
      tbl.put("bgcolor","#FFFFFF");
    if(tbl.get("forecolor") == null)
      tbl.put("forecolor","#000000");
    if(tbl.get("open") == null)
      tbl.put("open","0");
    if(tbl.get("skiptags") == null)
      tbl.put("skiptags","0");
    if(tbl.get("encoding") == null)
      tbl.put("encoding","ISO-8859-1");
    // change templates
    String tmp = null;
    if((tmp = (String)tbl.get("template1")) != null)
    {
      data = getFile(tmp);
      tbl.remove("template1");
      if(data.length() > 0)
        tbl.put("template1",data);
    }
    if((tmp = (String)tbl.get("template2")) != null)
    {
      data = getFile(tmp);
      tbl.remove("template2");
      if(data.length() > 0)
        tbl.put("template2",data);
    }
    if((tmp = (String)tbl.get("template3")) != null)
    {
      data = getFile(tmp);
      tbl.remove("template3");
      if(data.length() > 0)
        tbl.put("template3",data);
    }
    // clear the contents of the tmp directory, drop it if unreadable;
    // without one use the container's temporary directory
    if((tmp = (String)tbl.get("tmp")) != null)
    {
      try
      {
        if((new File(tmp)).list() == null)
          tbl.remove("tmp");
        else
          clearDirectory(tmp);
      }
      catch(Exception exc)
      {
        tbl.remove("tmp");
      }
    }
    else
    {
      tbl.put("tmp",((File)context.getAttribute("javax.servlet.context.tempdir")).getAbsolutePath());
    }
    if((tmp = (String)tbl.get("ext")) == null)
      tbl.put("ext",",htm,html,jsp,shtml,HTM,HTML,JSP,SHTML,".toUpperCase());
    else
    {
      tbl.remove("ext");
      tbl.put("ext","," + tmp.toUpperCase() + ",");
    }
    if(tbl.get("title") == null)
      tbl.put("title","Examplesoft search");
    if((tmp = (String)tbl.get("root")) == null)
      tbl.put("root",".");
    else
    {
      if(!tmp.endsWith(separator))
      {
        tbl.remove("root");
        tbl.put("root",tmp + separator);
      }
    }
    if((tmp = (String)tbl.get("web")) == null)
      tbl.put("web","http://");
    else if(!tmp.endsWith("/"))
    {
      tbl.remove("web");
      tbl.put("web",tmp + "/");
    }
    // assure that the page param has correct value
    if((tmp = (String)tbl.get("page")) == null)
      tbl.put("page","30");
    else
    {
      int page;
      try
      {
        page = Integer.parseInt(tmp);
      }
      catch(Exception exc)
      {
        page = -1;
      }
      if(page <= 0)
      {
        tbl.remove("page");
        tbl.put("page","30");
      }
    }
    // assure that the pages param has correct value
    if((tmp = (String)tbl.get("pages")) == null)
      tbl.put("pages","10");
    else
    {
      int page;
      try
      {
        page = Integer.parseInt(tmp);
      }
      catch(Exception exc)
      {
        page = -1;
      }
      if(page <= 1)
      {
        tbl.remove("pages");
        tbl.put("pages","10");
      }
    }
    // get the exclude param
    if((tmp = (String)tbl.get("exclude")) != null)
    {
      String root = (String)tbl.get("root");
      Hashtable hsh = new Hashtable();     // wipe-out directories
      // validate the path to contain the root part
      StringTokenizer stk = new StringTokenizer(tmp,",");
      while(stk.hasMoreTokens())
      {
        tmp = stk.nextToken();
        if(!tmp.startsWith(root))       // default directories
        {
          if(tmp.startsWith(separator))
            tmp = tmp.substring(1);
          tmp = root + tmp;
        }
        hsh.put(tmp,"1");
      }
      tbl.put("exclude",hsh);         // equip searching algorithm
    }
    return tbl;
  }

  
// returns true if the read access to the directory is allowed
  private boolean validDirectory(String subdir,Hashtable tbl)
  {
    Hashtable hsh = (Hashtable)tbl.get("exclude");
    if(hsh == null) return true;
    return hsh.get(subdir) == null;
  }

// recursively clear the contents of the tmp directory
  private void clearDirectory(String directory)
  {
    File fl = new File(directory);
    String[] list = fl.list();
    File tmpfl;
    for(int ix = 0;ix < list.length;ix++)
    {
      if(list[ix].equals("..") ||
         list[ix].equals(".")) continue;
      tmpfl = new File(directory,list[ix]);
      if(tmpfl.isFile())
        tmpfl.delete();
      else if(tmpfl.isDirectory())
      {
        if(directory.endsWith(separator))
          clearDirectory(directory + list[ix]);
        else
          clearDirectory(directory + separator + list[ix]);
        tmpfl.delete();
      }
    }
  }

// show prepared earlier page only if it exists
  private String showFile(Hashtable tbl,String id,boolean wap)
  {
    StringBuffer bf = new StringBuffer("");
    String tmp = (String)tbl.get("tmp");
    // page ids are plain file names inside the tmp directory
    if(tmp != null && id.indexOf('/') < 0 && id.indexOf('\\') < 0 && id.indexOf("..") < 0)
    {
      if(tmp.endsWith(separator))
        tmp += id;
      else
        tmp += separator + id;
      // open the file and read its contents
      try
      {
        BufferedReader buf = new BufferedReader(new InputStreamReader(new FileInputStream(tmp)));
        String data = null;
        while((data = buf.readLine()) != null)
        {
          bf.append(data);
          bf.append(NEWLINE);
        }
        buf.close();
      }
      catch(Exception exc) {} 
    }
    if(bf.length() == 0)
    {
      // build the error message header
      if(wap)
      {
        bf.append("<?xml version=\"1.0\"?>\n");
        bf.append("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" " +
                "\"http://www.wapforum.org/DTD/wml_1.1.xml\">\n");
        bf.append("<wml>\n");
        bf.append("<card id=\"sresult\" title=\"" + tbl.get("title") + "\">\n");
				bf.append("<p>");
      }
      else
      {
        bf.append("<html>\n");
        bf.append("<head>\n");
        bf.append("<title>" + tbl.get("title") + "</title>\n");
        bf.append("</head>\n");
        bf.append("<body bgcolor=\"" + tbl.get("bgcolor") + "\">\n");
        bf.append(getFont(tbl));
        bf.append("<br><br>&nbsp;\n");
      }
      // build the error message content
			bf.append("Could not open this page. Check out your configuration file\n");
      // close the error message
      if(wap)
      {
			  bf.append("</p></card></wml>\n");
      }
      else
				bf.append("</font></body></html>\n");
    }
    return bf.toString();
  }

// utility method to find a value of the field
	private String getFromQuery(String data,String field)
	{
		if(data == null) return "";
		int idx;
		if((idx = data.indexOf(field)) < 0) return "";
		String tmp = data.substring(idx+field.length());
		if((idx = tmp.indexOf("&")) < 0) return tmp;
		return tmp.substring(0,idx);
	}

// utility method to get decoded form data
  private String getFromRequest(HttpServletRequest request,String 
                tmp,String enc)
  {
    if(enc == null) return tmp;
    try
    {
      return decodeString(tmp,request.
              getCharacterEncoding(),enc);
    }
    catch(Exception exc)
    {
      return tmp;
    }
  }

// re-decode the string from the request encoding to the given one
  private String decodeString(String arg,String enc1, String enc2)
  {
    try
    {
      return new String(arg.getBytes(enc1 == null ? "ISO-8859-1" : enc1), enc2);
    }
    catch(Exception exc)
    {
      return arg;
    }
  }


   /**
		 *  Gets the servlet information.
		 *  @return String - the servlet information.
		 */
  public String getServletInfo() 
	{
    return "A SearchServlet servlet (c) Examplesoft  mailto: info@examplesoft.example";
  }


  // utility method to decode a URL-encoded string
  private String urldec(String str)
  {
    StringBuffer ret = new StringBuffer("");
    char chr;
    for(int ix = 0;ix < str.length();ix++)
    {
      chr = str.charAt(ix);
      if(chr == '+')
        ret.append(' ');
      else if(chr == '%')
      {
        chr = 0;
        char ch1;
        for(int jx=0;jx < 2 && ix + 1 < str.length();jx++)
        {
          chr *= 0x10;
          ch1 = str.charAt(++ix);
          if(ch1 >= '0' && ch1 <= '9')
            chr += (ch1-'0');
          else if(ch1 >= 'A' && ch1 <= 'F')
            chr += (ch1-'A'+0x0a);
          else if(ch1 >= 'a' && ch1 <= 'f')
            chr += (ch1-'a'+0x0a);
          else break;
        }
        ret.append(chr);
      }
      else
        ret.append(chr);
    }
    return ret.toString();
  }

// generates a page id from the current time and random digits
	private String getId()
	{
		String id = "";
		synchronized(SessionIdLock)
		{
			id = String.valueOf(System.currentTimeMillis());
			for(int ix = 1;ix <= 6;ix++)
				id += ((int)(1.0 + 6.0*rand.nextDouble()));
		}
		return id;
	}

// utility method to read file contents
  private String getFile(String fname)
  {
    StringBuffer ret = new StringBuffer("");
    try
    {
      BufferedReader buf = new BufferedReader(new InputStreamReader(new FileInputStream(fname)));
      String data = null;
      while((data = buf.readLine()) != null)
      {
        ret.append(data);                 // read data from the file
				ret.append("\n");
      }
      buf.close();
    }
    catch(Exception exc) {}
    return ret.toString();
  }

// prepares first template
  private String prepareTemplate1(String temp,int counter)
  {
    // substitute number of documents found
    temp = replaceString(temp,"$N","" + counter);
    return temp;
  }

// prepares second template
  private String prepareTemplate2(String temp,int counter,String href,String title,Date date,String size)
  {
    // substitute item number, URL, title, date and size
    temp = replaceString(temp,"$N","" + (counter+1));
    temp = replaceString(temp,"$U",href);
    temp = replaceString(temp,"$T",title);
    temp = replaceString(temp,"$D","" + date);
    temp = replaceString(temp,"$S",size);
    return temp;
  }

// replace one string inside another
  private String replaceString(String line,String pattern,String alter)
  {
    StringBuffer bf = new StringBuffer("");
    int ix;

    if((ix = line.indexOf(pattern)) < 0)
      bf.append(line);
    else
    {
      if(ix > 0)
        bf.append(line.substring(0,ix));
      bf.append(alter);
      if(ix + pattern.length() < line.length())
        bf.append(replaceString(line.substring(ix+pattern.length()),pattern,alter));
    }

    return bf.toString();
  }
}
