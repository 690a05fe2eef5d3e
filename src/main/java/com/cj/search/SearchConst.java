package com.cj.search;

/**
 *  Constants of the search package; SearchServlet implements it and uses none of them yet.
 */
public interface SearchConst
{
}
