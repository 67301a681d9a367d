package com.ibm.ts.snm.common.model;

/**
 * Pagination and sorting of a listing: first row (1-based), page size, sort order and sort attribute.
 */
public class PaginationBean {
	private int start;
	private int count;
	private String sort_order;
	private String sort_attrib;

	public PaginationBean() {
		// do nothing
	}

	public int getStart() {
		return start;
	}

	/**
	 * 1-based: start 1 with count 20 gives rows 1 to 20, and start 21 gives the next page.
	 */
	public void setStart(int start) {
		this.start = start;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getSort_order() {
		return sort_order;
	}

	public void setSort_order(String sort_order) {
		this.sort_order = sort_order;
	}

	public String getSort_attrib() {
		return sort_attrib;
	}

	public void setSort_attrib(String sort_attrib) {
		this.sort_attrib = sort_attrib;
	}
}
