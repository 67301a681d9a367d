package com.ibm.ts.snm.common.numbermanager;

/**
 * An id space: quantity ids from start, of which the last available are unused.
 */
public class IDSpace {
	private int idSpaceId;
	private String start;
	private long quantity;
	/**
	 * quantity - available is the first unused offset. Quantity 1000 with 300 available gives
	 * offset 700.
	 */
	private long available;

	public IDSpace() {
		// do nothing
	}

	public int getIdSpaceId() {
		return idSpaceId;
	}

	public void setIdSpaceId(int idSpaceId) {
		this.idSpaceId = idSpaceId;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public long getAvailable() {
		return available;
	}

	public void setAvailable(long available) {
		this.available = available;
	}
}
