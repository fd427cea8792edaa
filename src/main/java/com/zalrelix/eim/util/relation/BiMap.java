/*
 * Keeps a one-to-one pairing between two key spaces in two maps, one for each direction, so either
 * side finds its partner with a single lookup. put rejects null keys and any pairing that would
 * give a key a second partner, then writes both maps together. Writing both maps at once keeps
 * their sizes equal, which size() checks. Re-putting a pair that already exists is accepted and
 * changes nothing.
 */
package com.zalrelix.eim.util.relation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BiMap
{
	private final Map key1;
	private final Map key2;

	/**
	 * Subclasses pass the two direction maps, which must mirror each other, since size() throws
	 * when their sizes differ.
	 */
	protected BiMap(Map key1_, Map key2_) {
		if (null== key1_) throw new NullPointerException();
		if (null== key2_) throw new NullPointerException();
		key1 = key1_;
		key2 = key2_;
	}
	public BiMap(int initialCapacity) {
		this(new HashMap(initialCapacity), new HashMap(initialCapacity));
	}

	public Object getForward(Object key) {
		checkForwardKey(key);
		return key1.get(key);
	}
	public Object getReverse(Object key) {
		checkReverseKey(key);
		return key2.get(key);
	}
	public void put(Object key1_, Object key2_) {
		checkForwardKey(key1_);
		checkReverseKey(key2_);

		// containsValue scans a whole map, so each put takes time linear in size. The put is
		// refused when either key is already mapped to a different partner.
		boolean key1Exists = key2.containsValue(key1_);
		boolean key2Exists = key1.containsValue(key2_);

		// Example with a->1 and b->2: put(c,3) finds neither key and adds the pair, put(a,3) finds
		// only a and throws here, and put(a,2) finds both keys but a's partner is 1, so the third
		// test throws.
		if (key1Exists && false== key2Exists) {
			throw new IllegalArgumentException("Key 1 already exists: "+key1_);
		}
		if (key2Exists && false== key1Exists) {
			throw new IllegalArgumentException("Key 2 already exists: "+key2_);
		}
		if (key1Exists && key2Exists && false== key2_.equals(key1.get(key1_))) {
			throw new IllegalArgumentException("Keys already mapped to other partners: "+key1_+", "+key2_);
		}
		key1.put(key1_, key2_);
		key2.put(key2_, key1_);
	}
	public Set forwardKeys() {
		return this.key1.keySet();
	}
	public Set reverseKeys() {
		return this.key2.keySet();
	}
	public int size() {
		if (this.key1.size()!= this.key2.size()) {
			throw new IllegalStateException("Different sizes: "+this.key1.size()+"!="+key2.size());
		}
		return this.key1.size();
	}

	protected void checkForwardKey(Object key1_) {
		if (null== key1_) {
			throw new NullPointerException("key1");
		}
	}
	protected void checkReverseKey(Object key2_) {
		if (null== key2_) {
			throw new NullPointerException("key2");
		}
	}
}
