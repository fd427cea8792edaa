package com.zalrelix.util;

import org.w3c.dom.Element;

public interface IXmlInit {
    /**
     * This method is used by implemntators to initialize the object using a
     * XML tree.
     * 
     * @param xmlSource source node
     */
    public void initFromXml(final Element xmlSource);
}
