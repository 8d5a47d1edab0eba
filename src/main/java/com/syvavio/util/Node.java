/*
 * Tree node whose children sit in a TreeMap sorted by key, each with a parent link and an optional
 * value. fuzzyGet returns an exact child match if there is one. Otherwise it descends into the
 * child with the greatest smaller key and repeats the search there, falls back to the first child
 * when every key is greater, and returns a leaf itself.
 */
package com.syvavio.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class Node<T1, T2> {
	private Node<T1, T2> parent;
	private Map<T1, Node<T1, T2>> keyToChildren = new TreeMap<T1, Node<T1, T2>>();
	public T2 value;
	
	public Node(T2 value) {
		this.value = value;
	}
	
	public boolean isRoot() {
		return parent == null;
	}
	
	public boolean isLeaf() {
		return keyToChildren.size() == 0;
	}
	
	public void put(T1 key, Node<T1, T2> node) {
		keyToChildren.put(key, node);
		node.parent = this;
	}
	
	public void remove(T1 key) {
		keyToChildren.remove(key);
	}
	
	public int getSize() {
		return keyToChildren.size();
	}
	
	public Collection<T1> getChildrenKeys() {
		return keyToChildren.keySet();
	}
	
	public Collection<T2> getChildrenValues() {
		Collection<T2> values = new ArrayList<T2>();
		Collection<Node<T1, T2>> nodes = keyToChildren.values();
		for (Node<T1, T2> node : nodes) {
			// Children with null values are skipped, so the result can be shorter than getSize.
			if (node.value != null) {
				values.add(node.value);
			}
		}
		return values;
	}
	
	public Node<T1, T2> get(T1 key) {
		return isLeaf() ? null : keyToChildren.get(key);
	}
	
	public Node<T1, T2> fuzzyGet(T1 key) {
		Node<T1, T2> node = this;
		if (!isLeaf()) {
			node = get(key);
			if (node == null) {
				@SuppressWarnings("unchecked")
				T1[] candidateKeys = (T1[]) getChildrenKeys().toArray();
				int index = Arrays.binarySearch(candidateKeys, key);
				// position of the greatest key below the search key
				int position = -(index + 1) - 1;
				if (position < 0) {
					node = get(candidateKeys[0]);
				} else {
					T1 nextKey = candidateKeys[position];
					Node<T1, T2> nextNode = get(nextKey);
					node = nextNode.fuzzyGet(key);
				}
			}
		}
		return node;
	}
}
