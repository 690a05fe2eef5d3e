<%@ page import="java.util.Vector,com.cj.search.ItemBean" %>
<%-- forward view: lists the ItemBeans that SearchServlet stores as srchpckgcj2004 --%>
<html>
<head><title>Search results</title></head>
<body>
<%
  Vector items = (Vector)request.getAttribute("srchpckgcj2004");
  if(items == null || items.size() == 0)
  {
%>
found no documents matching your query
<%
  }
  else
  {
    for(int ix = 0;ix < items.size();ix++)
    {
      ItemBean item = (ItemBean)items.elementAt(ix);
%>
<a href="<%= item.getURL() %>"><%= item.getTitle() %></a><br>
<%
    }
  }
%>
</body>
</html>
