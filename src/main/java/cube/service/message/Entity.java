/*
 * Base for message entities: a string-keyed attribute map and an optional list of child entities.
 * It is serializable and observable, and subclasses supply toJSON.
 */
package cube.service.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import org.json.JSONObject;

/**
 * 实体基类。
 */
public abstract class Entity extends Observable implements Serializable {

	private static final long serialVersionUID = -8777983730935485566L;
	
	/**
	 * Subclasses reach this map through getAttributes, which returns the live map rather than a
	 * copy.
	 */
	private HashMap<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * Created lazily by addChild and null until then. Before the first child is added, getChildren
	 * returns null and getChildByIndex throws.
	 */
	private LinkedList<Entity> children;

	public void addAttribute(String name, Object value) {
		this.attributes.put(name, value);
	}

	public void addChild(Entity child) {
		if (this.children == null) {
			this.children = new LinkedList<>();
		}

		this.children.add(child);
	}
	
	public String getAttributeAsString(String name) {
		// Casts the stored value: a missing key gives null, and a non-string value throws
		// ClassCastException.
		return (String) this.attributes.get(name);
	}
	
	protected HashMap<String, Object> getAttributes() {
		return this.attributes;
	}
	
	public Entity getChildByIndex(int index) {
		return this.children.get(index);
	}
	
	public List<Entity> getChildren() {
		return this.children;
	}
	
	public boolean hasAttribute(String name) {
		return this.attributes.containsKey(name);
	}
	
	public void removeAttribute(String key) {
		this.attributes.remove(key);
	}

	public void removeChild(Entity child) {
		if (null != this.children) {
			this.children.remove(child);
		}
	}

	/**
	 * 转换为 JSON 数据结构。
	 * 
	 * @return 返回 JSON 数据结构对象。
	 */
	public abstract JSONObject toJSON();
}
