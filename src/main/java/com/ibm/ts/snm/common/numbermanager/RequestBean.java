/*
 * Carries one number request between the number managers and storage as a plain bean of getters
 * and setters, and checks in validateUser that the caller made it before it is used. The
 * sequential manager fills idSpaceId, lowerIndex and upperIndex when it allocates, and reads them
 * back to release or list the numbers.
 */
package com.ibm.ts.snm.common.numbermanager;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.rfidic.utils.security.ContextHelper;
import com.ibm.ts.snm.common.jaxrpc.exception.AuthorizationException;

/**
 * One tag request: state 0 pending, 1 confirmed, 2 expired. A sequential request holds the
 * offsets lowerIndex to upperIndex of its ID space; a random request holds the blob positions
 * listed in blockPositions (";block:from-to;" for each run of positions in a parent block).
 */
public class RequestBean {

	/**
	 * Identifier of the request; validateUser puts it into the refusal message.
	 */
	private long requestId;

	private int ruleId;

	/**
	 * ID space the offsets belong to; the sequential manager looks it up to find the start number,
	 * and an id with no ID space makes that lookup throw an ImplementationException.
	 */
	private int idSpaceId;

	/**
	 * Inclusive bounds: the sequential manager sets upperIndex to lowerIndex + quantity - 1, so a
	 * request of 5 starting at offset 100 holds 100 to 104, and release frees exactly that range.
	 */
	private long lowerIndex;

	private long upperIndex;

	private int state;

	private int requestType;

	private int quantity;

	private String encodingType;

	private String tagPrefix;

	private String user;

	private String requestSource;

	private long eventTimeStamp;

	private String blockPositions;

	/**
	 * With security on, only the user who made the request may use it.
	 * @throws AuthorizationException for another user
	 */
	public void validateUser(String currentUser) throws AuthorizationException {
		// With security off every caller passes. With it on, a null caller is always refused, and
		// any other caller is refused unless it equals user by case-sensitive equals, so a request
		// with a null user can be used by nobody.
		if (ContextHelper.isSecurityEnabled() && (currentUser == null || !currentUser.equals(user))) {
			IMessage message = RFIDICMessages.getMessage(45071, Long.toString(requestId), currentUser);
			throw new AuthorizationException(message.getIdAndMessage(), message.getDescription(),
					message.getSuggestion());
		}
	}

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public int getRuleId() {
		return ruleId;
	}

	public void setRuleId(int ruleId) {
		this.ruleId = ruleId;
	}

	public int getIdSpaceId() {
		return idSpaceId;
	}

	public void setIdSpaceId(int idSpaceId) {
		this.idSpaceId = idSpaceId;
	}

	public long getLowerIndex() {
		return lowerIndex;
	}

	public void setLowerIndex(long lowerIndex) {
		this.lowerIndex = lowerIndex;
	}

	public long getUpperIndex() {
		return upperIndex;
	}

	public void setUpperIndex(long upperIndex) {
		this.upperIndex = upperIndex;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getRequestType() {
		return requestType;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getEncodingType() {
		return encodingType;
	}

	public void setEncodingType(String encodingType) {
		this.encodingType = encodingType;
	}

	public String getTagPrefix() {
		return tagPrefix;
	}

	public void setTagPrefix(String tagPrefix) {
		this.tagPrefix = tagPrefix;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getRequestSource() {
		return requestSource;
	}

	public void setRequestSource(String requestSource) {
		this.requestSource = requestSource;
	}

	public long getEventTimeStamp() {
		return eventTimeStamp;
	}

	public void setEventTimeStamp(long eventTimeStamp) {
		this.eventTimeStamp = eventTimeStamp;
	}

	public String getBlockPositions() {
		return blockPositions;
	}

	public void setBlockPositions(String blockPositions) {
		this.blockPositions = blockPositions;
	}
}
