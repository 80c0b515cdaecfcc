/*
 * Shared constants: a page size of 10 and string keys for record fields and message attributes.
 */
package com.tallanix.chat.base;

public class C {

	public static final int PAGE_SIZE=10;
	
	public static final String CREATED_AT="createdAt";
	public static final String UPDATED_AT="updatedAt";
	public static final String USERNAME="username";
	public static final String OBJECT_ID="objectId";
	public static final String CREATED = "created";
	public static final String TXT="txt";
	public static final String FROM = "from";
	public static final String TO = "to";
	public static final String ONLINE = "online";
	public static final String CONV = "conv";
	public static final String TYPE = "type";
	/**
	 * Unlike the others, this field is not final and can be reassigned at runtime.
	 */
	public static String FROM_NAME = "fromName";
}
