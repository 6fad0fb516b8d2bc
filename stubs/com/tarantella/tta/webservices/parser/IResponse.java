/*
 * Stand-in for the SGD web-services client library, which can't be had here: one element of
 * a response, with its attributes and child elements.
 */
package com.tarantella.tta.webservices.parser;

import java.util.Enumeration;

public interface IResponse {

    String getElementName();

    Enumeration<String> getAttributeNames();

    /**
     * @return the values of the attribute, or null if it has none
     */
    String[] getAttribute(String name);

    Enumeration<IResponse> getChildren();
}
