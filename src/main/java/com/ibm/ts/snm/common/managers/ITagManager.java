/*
 * Declares the life of a tag request. createTags returns a long, and later calls reach the request
 * through a RequestBean or that id to read its tags as a list or range, confirm them, or unconfirm
 * them. returnTags takes tags back for a resource.
 */
package com.ibm.ts.snm.common.managers;

import com.ibm.ts.snm.common.jaxrpc.exception.AuthorizationException;
import com.ibm.ts.snm.common.jaxrpc.exception.ConfirmedTagRequestException;
import com.ibm.ts.snm.common.jaxrpc.exception.EncodingTypeNotSupportedException;
import com.ibm.ts.snm.common.jaxrpc.exception.EventGenerationFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.RandomSerialIdRetrievalNotSupportedException;
import com.ibm.ts.snm.common.jaxrpc.exception.RequestIdTimedOutException;
import com.ibm.ts.snm.common.jaxrpc.exception.RequestQuantityTooLargeException;
import com.ibm.ts.snm.common.jaxrpc.exception.RequestValidationException;
import com.ibm.ts.snm.common.jaxrpc.exception.ResourceNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleValidationException;
import com.ibm.ts.snm.common.jaxrpc.exception.TagReturnFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.UnknownRequestIdException;
import com.ibm.ts.snm.common.numbermanager.RequestBean;

/**
 * Tag requests: create, read, confirm, unconfirm and return tags.
 */
public interface ITagManager {

	/**
	 * The declared exceptions cover an unsupported encoding, a malformed or too-large request, an
	 * unknown or invalid rule, and a user refused by authorisation.
	 */
	long createTags(ITagRequest tagRequest, String user) throws EncodingTypeNotSupportedException,
			RequestValidationException, RuleNotFoundException, RequestQuantityTooLargeException,
			ImplementationException, AuthorizationException, RuleValidationException;

	/**
	 * Fails for an unknown or expired request id; like returnTags, it also declares
	 * EventGenerationFailureException.
	 */
	String confirmTags(RequestBean requestBean, String currentUser) throws UnknownRequestIdException,
			RequestIdTimedOutException, EventGenerationFailureException, ImplementationException,
			AuthorizationException;

	/**
	 * ConfirmedTagRequestException is declared here and in getTagRange, so both reads can refuse a
	 * request on that ground.
	 */
	ITagResponse getTags(RequestBean requestBean, String tagResponseFormat, String currentUser)
			throws UnknownRequestIdException, ImplementationException, ConfirmedTagRequestException,
			RequestIdTimedOutException, AuthorizationException;

	/**
	 * Only the range read declares RandomSerialIdRetrievalNotSupportedException, thrown when a
	 * range is asked for a random request.
	 */
	ITagResponse getTagRange(RequestBean requestBean, String currentUser) throws UnknownRequestIdException,
			ImplementationException, ConfirmedTagRequestException, RequestIdTimedOutException,
			RandomSerialIdRetrievalNotSupportedException, AuthorizationException;

	/**
	 * Takes the raw request id rather than a RequestBean, and declares neither an unknown-id nor a
	 * timeout exception.
	 */
	void unconfirmTags(long requestID) throws ImplementationException;

	/**
	 * Returns a long; tags that are not taken back are reported through TagReturnFailureException,
	 * whose FailedTagType array holds each tag with its reason code and description.
	 */
	long returnTags(IResource resource, String[] tagStringList) throws EncodingTypeNotSupportedException,
			ResourceNotFoundException, EventGenerationFailureException, TagReturnFailureException,
			ImplementationException;

	/**
	 * Same shape as IPolicyManager.getAllRules: takes the user and returns a String array.
	 */
	String[] getAllRulesForUser(String user) throws ImplementationException;
}
