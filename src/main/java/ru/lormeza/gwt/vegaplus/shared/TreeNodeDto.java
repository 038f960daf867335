/*
 * A serializable node for a GXT TreeStore: each node carries identifiers, a display name and a
 * hasChildren flag, and owns a list of child nodes filled only through addChild. getData returns
 * the node itself, so the store's data object and tree node are one instance, and getChildren
 * hands out copies of the child list.
 */
package ru.lormeza.gwt.vegaplus.shared;

import com.sencha.gxt.data.shared.TreeStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNodeDto implements Serializable, TreeStore.TreeNode<TreeNodeDto> {

	private String id;
	private String hid;
	private String name;
	private String tablename;
	/**
	 * Set only by the constructor or setter, never derived from the children list, so it can
	 * disagree with what addChild has added.
	 */
	private boolean hasChildren;
	private List<TreeNodeDto> children;

	public TreeNodeDto(String id, String hid, String name, String tablename, boolean hasChildren) {
		this.id = id;
		this.hid = hid;
		this.name = name;
		this.tablename = tablename;
		this.hasChildren = hasChildren;
		children = new ArrayList<>();
	}

	public String getId(){
		return id;
	}

	public String getHid(){
		return hid;
	}

	public String getName(){
		return name;
	}

	public String getTablename(){
		return tablename;
	}

	public boolean isHasChildren(){
		return hasChildren;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setHid(String hid) {
		this.hid = hid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	/**
	 * Delegates to the full constructor, so children is an empty list rather than null.
	 */
	public TreeNodeDto(){
		this(null, null, null, null, false);
	}

	@Override
	public TreeNodeDto getData() {
		return this;
	}

	@Override
	public List<? extends TreeStore.TreeNode<TreeNodeDto>> getChildren() {
		// Returns a fresh copy, so changes to the returned list never reach this node; only
		// addChild alters the children.
		return new ArrayList<>(children);
	}

	public void addChild(TreeNodeDto descriptor){
		children.add(descriptor);
	}

	@Override
	public String toString() {
		// Falls back to Object's default text when no name is set.
		return name != null ? name :  super.toString();
	}
}
