/*
 * Stand-in for the SGD web-services client library, which can't be had here: parses the XML
 * the server returns. <obj name="N"> is a response named N; <attr name="K">text</attr> adds
 * text to the values of attribute K of the enclosing response. The returned root stands
 * above the top-level elements.
 */
package com.tarantella.tta.webservices.parser;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ResponseParser {

    /**
     * Parse a response
     *
     * @param xml the XML returned by the server
     * @return the root of the response, or null if the XML is malformed
     */
    public IResponse parse(final String xml) {
        final Response root = new Response(null);
        final Deque<Response> open = new ArrayDeque<>();
        open.push(root);
        try {
            final XMLStreamReader reader = XMLInputFactory.newInstance()
                    .createXMLStreamReader(new StringReader("<response>" + xml + "</response>"));
            while (reader.hasNext()) {
                final int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT &&
                        reader.getLocalName().equals("obj")) {
                    final Response child = new Response(reader.getAttributeValue(null, "name"));
                    open.peek().children.add(child);
                    open.push(child);
                } else if (event == XMLStreamConstants.START_ELEMENT &&
                        reader.getLocalName().equals("attr")) {
                    open.peek().attributes.computeIfAbsent(
                            reader.getAttributeValue(null, "name"), k -> new ArrayList<>())
                            .add(reader.getElementText());
                } else if (event == XMLStreamConstants.END_ELEMENT &&
                        reader.getLocalName().equals("obj")) {
                    open.pop();
                }
            }
            return root;
        } catch (XMLStreamException e) {
            return null;
        }
    }

    private static final class Response implements IResponse {
        private final String name;
        private final Map<String, List<String>> attributes = new LinkedHashMap<>();
        private final List<IResponse> children = new ArrayList<>();

        Response(final String name) {
            this.name = name;
        }

        @Override
        public String getElementName() {
            return name;
        }

        @Override
        public Enumeration<String> getAttributeNames() {
            return Collections.enumeration(attributes.keySet());
        }

        @Override
        public String[] getAttribute(final String key) {
            final List<String> values = attributes.get(key);
            return values == null ? null : values.toArray(new String[0]);
        }

        @Override
        public Enumeration<IResponse> getChildren() {
            return Collections.enumeration(children);
        }
    }
}
