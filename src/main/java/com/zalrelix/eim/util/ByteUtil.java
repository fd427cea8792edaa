package com.zalrelix.eim.util;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.Identifiable;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Enumerations "transformation utilities".
 * 
 */
public final class ByteUtil {
	
	
	/** Empty enumeration instance */
	private static final EmptyEnumeration EMPTY=new EmptyEnumeration();
	
	/**
	 * Return empty enumeration instance.
	 * 
	 * <br>
	 * @return emtpty enumeration
	 */
	public static final Enumeration emptyEnumeration() {
		// One shared instance is enough because it holds no state.
		return EMPTY;
	}
	
	private ByteUtil() {
	}
	
	/**
	 * Wrap enumeration decorator to convert identifiable elements to string enumeration.
	 * <br>
	 * @param enumeration
	 * @return wrapped enumeration
	 */
	public static final Enumeration wrap(Enumeration enumeration) {
		return new WrappedEnumeration(enumeration);
	}
	
	/**
	 * Each element must implement Identifiable, or nextElement throws ClassCastException. Its id
	 * is returned instead of the element.
	 */
	private static final class WrappedEnumeration implements Enumeration {
		private final Enumeration enumeration;
		
		WrappedEnumeration(Enumeration enumeration) {
			this.enumeration=enumeration;
		}
		
		public boolean hasMoreElements() {
			return enumeration.hasMoreElements();
		}
		
		public String nextElement() {
			return ((Identifiable)enumeration.nextElement()).getId();
		}
	}
	
	/**
	 * Create new enumeration form iterable collection.
	 * <br>
	 * @param iterable source collection
	 * @return new enumeration
	 */
	public static final Enumeration fromCollection(Collection iterable) {
		// Yields ids, not the elements themselves. Every element must be Identifiable.
		return new IteratorEnumeration(iterable.iterator());
	}
	
	private static final class IteratorEnumeration implements Enumeration {
		private final Iterator iterator;
		
		IteratorEnumeration(Iterator iterator) {
			this.iterator=iterator;
		}
		
		public boolean hasMoreElements() {
			return iterator.hasNext();
		}
		
		public String nextElement() {
			return ((Identifiable)iterator.next()).getId();
		}
	}
	
	private static final class EmptyEnumeration implements
			Enumeration {
		
		public boolean hasMoreElements() {
			return false;
		}
		
		public Object nextElement() {
			throw new NoSuchElementException("Enumeration is empty");
		}
	}
	
	/**
	 * Convert enumeration to linked set.
	 * <br>
	 * @param enumeration source enumeration
	 * @return set from enumeration
	 */
	public static final Set toSet(Enumeration enumeration) {
		return toSortedSet(enumeration,null);
	}
	
	/**
	 * Convert enumeration to sorted set. If comparator not given, resulting set
	 * will be linked.
	 * <br>
	 * @param enumeration source enumeration
	 * @param comparator element comparator (can be null)
	 * @return sorted set from enumeration
	 */
	public static final Set toSortedSet(Enumeration enumeration,
			Comparator comparator) {
		// Without a comparator, insertion order is kept. With one, elements that compare as 0
		// count as duplicates.
		Set s=comparator!=null?new TreeSet(comparator):new LinkedHashSet();
		while(enumeration.hasMoreElements()) {
			Object o=enumeration.nextElement();
			// A duplicate is logged and dropped, and the first occurrence stays.
			if(!s.add(o))
				EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL,"Element already exists: "+o);
		}
		return s;
	}
	
	/**
	 * Copy enumeration to list sorted by comparator.
	 * <br>
	 * @param enumeration source enumeration
	 * @param comparator element comparator
	 * @return new sorted list, duplicates kept
	 */
	public static final List<Object> sortedNames(Enumeration enumeration,
			Comparator comparator) {
		List<Object> l=Collections.list(enumeration);
		Collections.sort(l,comparator);
		return l;
	}
	
	/**
	 * Create set of given elements. Common idiomatic use:
	 * 
	 * <pre>
	 * 
	 * Set&lt;Integer&gt; numbdigs = setOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
	 * </pre>
	 * 
	 */
	public static final Set setOf(Object... objs) {
		// Argument order is kept. A null element throws with its index, and duplicates are logged
		// and dropped.
		Set s=new LinkedHashSet(objs.length);
		for(int i=0;i<objs.length;i++) {
			Object obj=objs[i];
			if(obj==null)
				throw new NullPointerException("null element on pos "+i);
			if(!s.add(obj))
				EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL,"Element already exists: "+obj);
		}
		return s;
	}
	
	/**
	 * Compare two bytes array regions. See
	 * contract {@link java.util.Arrays#equals(byte[], byte[])}.
	 * <br>
	 * @param data1
	 * @param offset1
	 * @param data2
	 * @param offset2
	 * @param length
	 * @return true if both array contains same data in given regions
	 * @throws NullPointerException if any array is null
	 * @throws IllegalArgumentException if any offset or length is invalid
	 *             relative to array length
	 */
	public final static boolean regionEquals(byte[] data1,int offset1,byte[] data2,int offset2,int length) throws NullPointerException,IllegalArgumentException {
		// Zero length is rejected, so an empty region never compares equal.
		if(length<=0)
			throw new IllegalArgumentException("Invalid length "+length);
		
		if(offset1<0)
			throw new IllegalArgumentException("Negative offset1: "+offset1);
		if(data1.length<offset1+length)
			throw new IllegalArgumentException("Invalid offset/length1: "+offset1+'+'+length+'>'+data1.length);
		
		if(offset2<0)
			throw new IllegalArgumentException("Negative offset2: "+offset2);
		if(data2.length<offset2+length)
			throw new IllegalArgumentException("Invalid offset/length2: "+offset2+'+'+length+'>'+data2.length);
		
		// The same array at the same offset is identical without a scan.
		if(data1==data2&&offset1==offset2)
			return true;
		if(data1==null||data2==null)
			return false;
		for(int i=0;i<length;i++)
			if(data1[i+offset1]!=data2[i+offset2])
				return false;
		return true;
	}
	
	/**
	 * Lexicographic: the first differing element decides, and a prefix sorts before the longer
	 * array. {1,3} vs {1,2,9} gives 1, and {1,2} vs {1,2,0} gives -1. Null arrays throw
	 * NullPointerException.
	 */
	public final static int compareIntArrays(int[] arr1,int[] arr2) throws NullPointerException {
		int res=0;
		for(int i=0;i<arr1.length&&i<arr2.length&&0==res;i++)
			if(arr1[i]<arr2[i])
				res=-1;
			else if(arr1[i]>arr2[i])
				res=1;
		if(res==0)
			if(arr1.length<arr2.length)
				res=-1;
			else if(arr1.length>arr2.length)
				res=1;
		return res;
	}
}
