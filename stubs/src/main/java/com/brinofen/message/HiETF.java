/*
 * Stand-in for the platform's message body: a tree of named nodes, each with a String value and
 * ordered children. A path names a descendant by names joined with ".".
 */
package com.brinofen.message;

import java.util.ArrayList;
import java.util.List;

public class HiETF {

	private final String name;
	private String value;
	private final List<HiETF> children = new ArrayList<HiETF>();

	HiETF(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public List<HiETF> getChildNodes() {
		return children;
	}

	public boolean isEndNode() {
		return children.isEmpty();
	}

	public HiETF getChildNode(String name) {
		for (HiETF child : children)
			if (child.name.equals(name))
				return child;
		return null;
	}

	public HiETF getGrandChildNode(String path) {
		HiETF node = this;
		for (String part : path.split("\\.")) {
			node = node.getChildNode(part);
			if (node == null)
				return null;
		}
		return node;
	}

	public String getGrandChildValue(String path) {
		HiETF node = getGrandChildNode(path);
		return node == null ? null : node.value;
	}

	public void setChildValue(String name, String value) {
		addNode(name).value = value;
	}

	public void setGrandChildNode(String path, String value) {
		addNode(path).value = value;
	}

	/** The node at the path, created with any missing nodes along it. */
	public HiETF addNode(String path) {
		HiETF node = this;
		for (String part : path.split("\\.")) {
			HiETF child = node.getChildNode(part);
			if (child == null) {
				child = new HiETF(part);
				node.children.add(child);
			}
			node = child;
		}
		return node;
	}

	public void appendNode(HiETF node) {
		children.add(node);
	}

	/** The child named name + "_" + idx, where idx counts from 1. */
	public HiETF getArrayChildNode(String name, int idx) {
		return getChildNode(name + "_" + idx);
	}

	public List<HiETF> getChildFuzzyEnd(String prefix) {
		List<HiETF> list = new ArrayList<HiETF>();
		for (HiETF child : children)
			if (child.name.startsWith(prefix))
				list.add(child);
		return list;
	}

	/** For "A.B", the children of node A whose names start with "B". */
	public List<HiETF> getGrandChildFuzzyEnd(String path) {
		HiETF parent = parentOf(path);
		return parent == null ? new ArrayList<HiETF>()
				: parent.getChildFuzzyEnd(path.substring(path.lastIndexOf('.') + 1));
	}

	public void removeChildNode(String name) {
		children.remove(getChildNode(name));
	}

	public void removeChildNode(HiETF node) {
		children.remove(node);
	}

	public void removeGrandChild(String path) {
		HiETF parent = parentOf(path);
		if (parent != null)
			parent.removeChildNode(path.substring(path.lastIndexOf('.') + 1));
	}

	/** The node that holds the last name of the path, or null when it is missing. */
	private HiETF parentOf(String path) {
		int dot = path.lastIndexOf('.');
		return dot < 0 ? this : getGrandChildNode(path.substring(0, dot));
	}

	public void removeChildNodes() {
		children.clear();
	}

	public void combineAll(HiETF other) {
		children.addAll(other.children);
	}
}
