package com.cj.search;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  One found document: its URL under the web prefix and its title.
 *  The same URL and title serve HTML and WAP clients.
 */
public class ItemBean
{
  private static Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title", 
                                 Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private String URL;                       // document URL
  private String title;                     // document title

  public ItemBean(String file,String root,String web,boolean wap)
  {
    URL = getURL(file,root,web,wap);
    title = getTitle(file,root,web,wap);
  }

  public String getURL()
  {
    return URL;
  }

  public String getTitle()
  {
    return title;
  }

// web prefix and the file's path relative to the root, with '/' separators
  public static String getURL(String file,String root,String web,boolean wap)
  {
    if(file.startsWith(root))
      file = file.substring(root.length());
    return web + file.replace(File.separatorChar,'/');
  }

// the text of the document's <title>, else its file name
  public static String getTitle(String file,String root,String web,boolean wap)
  {
    StringBuffer bf = new StringBuffer("");
    try
    {
      BufferedReader buf = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      String data = null;
      while((data = buf.readLine()) != null)
      {
        bf.append(data);
        bf.append(" ");
      }
      buf.close();
    }
    catch(Exception exc) {}
    Matcher mt = TITLE.matcher(bf);
    if(mt.find() && mt.group(1).trim().length() > 0)
      return mt.group(1).trim();
    return new File(file).getName();
  }
}
