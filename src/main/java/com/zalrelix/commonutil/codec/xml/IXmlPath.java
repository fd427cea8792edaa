package com.zalrelix.commonutil.codec.xml;

import java.util.NoSuchElementException;

/**
 * XmlHandlerBase passes the same path object to every callback of one document, so its state keeps
 * changing while parsing goes on. Read what is needed inside the callback.
 */
public interface IXmlPath {
   // returns the current node, use after nextTag
   public String currentTag();

   // returns the next tag in the tree
   public String nextTag() throws NoSuchElementException;

   // to navigate one directly using negative offsets for upper levels
   public String movePos( int offset ) throws NoSuchElementException , IllegalArgumentException ;

   // does it have another tag in the tree
   public boolean hasNext();

   // what is the current position in the tree
   // offset 0, means at the last tag of this tree
   // offset of -1, means at the second to last
   public int getSizeRemain();

   // what is the offset of the 'partName' from the begining of the path
   public int getOffsetInPath( boolean bForward, String[] partName ) throws NullPointerException;


   // check to see if the current path is equal to the path passed in
   // path ==  {"Foo", "Bar", "FooBar"}
   // partial checks are ok
   // { "FooBar" ,"Foo"}
   // { "XMLData" "Foo" ,  "Bar", "FooBar" }
   public boolean isPath( String[] path ) throws NullPointerException ;

}
