// Stand-in for the cloud SDK's AVRelation: a set of objects linked from one field of a parent object.
package com.avos.avoscloud;

public class AVRelation<T extends AVObject> {
	final AVObject parent;
	final String key;

	AVRelation(AVObject parent, String key) {
		this.parent = parent;
		this.key = key;
	}

	private Store.Rel rel(String targetClass) {
		Object v = parent.data.get(key);
		Store.Rel rel = v instanceof Store.Rel ? ((Store.Rel) v).copy() : new Store.Rel(targetClass);
		parent.put(key, rel);
		return rel;
	}

	/** Links object to the parent; saved with the parent. */
	public void add(T object) {
		rel(object.className).ids.add(object.objectId);
	}

	public void remove(T object) {
		rel(object.className).ids.remove(object.objectId);
	}

	/** The objects linked to the parent, as the backend holds them. */
	public AVQuery<T> getQuery() {
		AVQuery<T> query = new AVQuery<T>(Store.relationClass(parent, key));
		query.relation = this;
		return query;
	}
}
