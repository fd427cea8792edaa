package com.zalrelix.commonutil.codec.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.xml.sax.SAXException;

/**
 * Path of the open elements for XmlHandlerBase, root element first. The iterator starts before
 * the root element after each resetIterator().
 */
final class XmlPath implements IXmlPath {
   private final List<String> tags = new ArrayList<String>();
   private int pos = -1;

   /** Enters an element. */
   void enter( String tag ) {
      tags.add( tag );
   }

   /** Resets the iterator. */
   void resetIterator() {
      pos = -1;
   }

   /** @return count of open elements */
   int size() {
      return tags.size();
   }

   /** Leaves the element, which must be the last one entered. */
   void leave( String tag ) throws SAXException {
      if( tags.isEmpty()  ||  false == tags.get( tags.size() - 1 ).equals( tag ) )
         throw new SAXException( "Invalid end tag '" + tag + "'; path=" + this );
      tags.remove( tags.size() - 1 );
   }

   public String currentTag() {
      if( pos < 0  ||  pos >= tags.size() )
         throw new NoSuchElementException( "pos=" + pos + "; path=" + this );
      return tags.get( pos );
   }

   public String nextTag() throws NoSuchElementException {
      if( false == hasNext() )
         throw new NoSuchElementException( "path=" + this );
      return tags.get( ++pos );
   }

   public String movePos( int offset ) throws NoSuchElementException, IllegalArgumentException {
      if( offset > 0 )
         throw new IllegalArgumentException( "offset=" + offset );
      if( tags.size() - 1 + offset < 0 )
         throw new NoSuchElementException( "offset=" + offset + "; path=" + this );
      pos = tags.size() - 1 + offset;
      return tags.get( pos );
   }

   public boolean hasNext() {
      return pos + 1 < tags.size();
   }

   public int getSizeRemain() {
      return pos - ( tags.size() - 1 );
   }

   /** @return index of the first (bForward) or last match of partName in the path; -1 if none */
   public int getOffsetInPath( boolean bForward, String[] partName ) throws NullPointerException {
      final int last = tags.size() - partName.length;
      for( int i = 0; i <= last; i++ ) {
         final int start = ( bForward ) ? i : last - i;
         int k = 0;
         while( k < partName.length  &&  partName[ k ].equals( tags.get( start + k ) ) )
            k++;
         if( k == partName.length )
            return start;
      }
      return -1;
   }

   /** True if the path ends with the given tags. */
   public boolean isPath( String[] path ) throws NullPointerException {
      final int start = tags.size() - path.length;
      if( start < 0 )
         return false;
      for( int i = 0; i < path.length; i++ )
         if( false == path[ i ].equals( tags.get( start + i ) ) )
            return false;
      return true;
   }

   public String toString() {
      return String.join( "/", tags );
   }
}
