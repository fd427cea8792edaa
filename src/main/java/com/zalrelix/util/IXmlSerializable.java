package com.zalrelix.util;

/**
 * This interface allows you to define an object as XML serializable.
 */
public interface IXmlSerializable extends IXmlInit, IXmlBuild {

}
