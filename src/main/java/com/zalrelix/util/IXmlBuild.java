package com.zalrelix.util;

import org.w3c.dom.Element;

/**
 * This interface allows an object to be written as XML.
 */
public interface IXmlBuild {

    /**
     * This method is used by implementators to serialize themself into XML.
     * 
     * @param xmlTarget target node
     */
    public void buildXml(Element xmlTarget);

}
