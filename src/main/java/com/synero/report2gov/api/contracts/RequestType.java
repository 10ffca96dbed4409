package com.synero.report2gov.api.contracts;

/**
 * Plain field holder with no parsing; fields start as false, 0 and null.
 */
public class RequestType {
	public boolean hasChild;
	public long id;
	public long parentId;
	public String name;
}
