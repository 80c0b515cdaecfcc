// Stand-in for the cloud SDK's AVQuery: conditions, order and paging over one backend class (answered by Store).
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Only equal, not-equal and contained-in conditions exist here, a small part of the SDK's query.
 */
public class AVQuery<T extends AVObject> {
	final String className;
	/** {key, op, value}: op is "=", "!=" or "in". */
	final List<Object[]> where = new ArrayList<>();
	final List<String> include = new ArrayList<>();
	/** Keys to sort by, "-" in front for descending. */
	final List<String> order = new ArrayList<>();
	int limit = -1, skip;
	AVRelation<?> relation;

	public AVQuery(String className) {
		this.className = className;
	}

	public static <T extends AVObject> AVQuery<T> getQuery(String className) {
		return new AVQuery<T>(className);
	}

	public AVQuery<T> whereEqualTo(String key, Object value) {
		where.add(new Object[] { key, "=", value });
		return this;
	}

	public AVQuery<T> whereNotEqualTo(String key, Object value) {
		where.add(new Object[] { key, "!=", value });
		return this;
	}

	public AVQuery<T> whereContainedIn(String key, Collection<?> values) {
		where.add(new Object[] { key, "in", values });
		return this;
	}

	public AVQuery<T> include(String key) {
		include.add(key);
		return this;
	}

	public AVQuery<T> addDescendingOrder(String key) {
		order.add("-" + key);
		return this;
	}

	public AVQuery<T> addAscendingOrder(String key) {
		order.add(key);
		return this;
	}

	public AVQuery<T> setLimit(int limit) {
		this.limit = limit;
		return this;
	}

	public AVQuery<T> setSkip(int skip) {
		this.skip = skip;
		return this;
	}

	@SuppressWarnings("unchecked")
	public List<T> find() throws AVException {
		return (List<T>) Store.find(this, skip, limit);
	}

	public T getFirst() throws AVException {
		@SuppressWarnings("unchecked")
		List<T> list = (List<T>) Store.find(this, skip, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	public int count() throws AVException {
		return Store.find(this, 0, -1).size();
	}

	public void findInBackground(FindCallback<T> callback) {
		AVOSCloud.inBackground(this::find, callback::done);
	}
}
