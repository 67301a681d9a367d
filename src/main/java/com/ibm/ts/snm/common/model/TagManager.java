/*
 * Handles serial-number requests for one tag family, whose validators, number managers, encoders,
 * decoders and event manager all come from the family given to the constructor. createTags
 * validates a request, picks a rule, allocates numbers and stores and schedules the request inside
 * one user transaction. confirmTags, getTags, getTagRange and unconfirmTags act on a stored
 * request by its state code: 0 is the pending state, 1 is the confirmed state and 2 is the expired
 * state. returnTags decodes tag strings, drops tags of another resource, matches the rest to the
 * resource's rules and hands them to number managers by rule. It reports every failed tag in one
 * exception. Reserve and unreserve events are sent only when the enableEventGeneration property is
 * "true".
 */
package com.ibm.ts.snm.common.model;

import com.ibm.icu.util.Calendar;
import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.db.ParametrizedQuery;
import com.ibm.rfidic.utils.db.PreparedStmtFactory;
import com.ibm.rfidic.utils.db.RFIDICDataSource;
import com.ibm.rfidic.utils.logger.Logger;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.rfidic.utils.security.ContextHelper;
import com.ibm.rfidic.utils.testexception.TestExceptionUtility;
import com.ibm.ts.snm.common.enumerator.EnumeratorHelper;
import com.ibm.ts.snm.common.enumerator.SIDEnumerator;
import com.ibm.ts.snm.common.jaxrpc.exception.AuthorizationException;
import com.ibm.ts.snm.common.jaxrpc.exception.ConfirmedTagRequestException;
import com.ibm.ts.snm.common.jaxrpc.exception.EncodingTypeNotSupportedException;
import com.ibm.ts.snm.common.jaxrpc.exception.EventGenerationFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.FailedTagType;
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
import com.ibm.ts.snm.common.managers.IEncoder;
import com.ibm.ts.snm.common.managers.INumberManager;
import com.ibm.ts.snm.common.managers.IResource;
import com.ibm.ts.snm.common.managers.IRulesManager;
import com.ibm.ts.snm.common.managers.IScheduler;
import com.ibm.ts.snm.common.managers.ITag;
import com.ibm.ts.snm.common.managers.ITagFamily;
import com.ibm.ts.snm.common.managers.ITagManager;
import com.ibm.ts.snm.common.managers.ITagRequest;
import com.ibm.ts.snm.common.managers.ITagResponse;
import com.ibm.ts.snm.common.managers.ReserveEventsManager;
import com.ibm.ts.snm.common.managers.SchedulerFactory;
import com.ibm.ts.snm.common.numbermanager.RequestBean;
import com.ibm.ts.snm.common.policymanager.PolicyManager;
import com.ibm.ts.snm.common.rulemanager.Rule;
import com.ibm.ts.snm.common.rulemanager.RulesManager;
import com.ibm.ts.snm.common.utils.ConfigUtil;
import com.ibm.ts.snm.common.utils.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.UserTransaction;

import org.apache.commons.dbutils.handlers.ArrayListHandler;

/**
 * This is the main implementation class that allows to perform the Serial ID Numbers
 * management related operations.
 * This class allows to send requests for handing the following;
 * 1. Tag Creation
 * 2. Confirm allocation for a given request
 * 3. Unconfirm the allocated numbers for a given request
 * 4. Retrieve the Tags/IDs for the given request
 * 5. Retrieve range of Tags/IDs for the given request
 * 6. Return tags to a resource
 */
public class TagManager 
							implements  ITagManager { 

	public static final String FAILURE = "FAILURE";
	/**
	 * Value that confirmTags returns, both for a fresh confirmation and for a request that is
	 * already confirmed.
	 */
	private static final String SUCCESS = "SUCCESS";
	/**
	 * Set once by the constructor; every lookup by encoding format in this class goes through it.
	 */
	ITagFamily tagFamily = null;
	
	private static final Logger logger = Logger.getLogger(TagManager.class);
	
	public TagManager(ITagFamily tagFamily) {
		this.tagFamily = tagFamily;

	}
   
	/**
	 * This method creates a request for allocation of numbers and
	 * returns a request ID for the same.
	 * @param tagRequest ITagRequest object.
	 * @param user requesting user.
	 * @return long request ID.
	 * @throws EncodingTypeNotSupportedException, RequestValidationException, RuleNotFoundException, RequestQuantityTooLargeException, ImplementationException, AuthorizationException.
	 */
	public long createTags(ITagRequest tagRequest, String user) throws EncodingTypeNotSupportedException, RequestValidationException, RuleNotFoundException , RequestQuantityTooLargeException, ImplementationException, AuthorizationException, RuleValidationException{
		
	    // The value is returned only when the try block commits, since every catch below rethrows,
	    // so callers never receive this initial 0.
	    long requestID = 0;
		
		IMessage message = RFIDICMessages.getMessage(145053, user);
		logger.info(message.getIdAndMessage());
		
		
		// The transaction is begun before validation so that each catch below can roll back
		// whatever step failed, including the allocation and the stored request.
		UserTransaction ut = DBUtil.getUserTransaction();
		DBUtil.beginTransaction(ut);
		
		try {
		    String encodingFormat = tagRequest.getEncodingFormat();
		    // The validator is chosen by the request's encoding format; a failed check raises
		    // RequestValidationException, which rolls the transaction back.
		    tagFamily.getRequestValidator(encodingFormat).validate(tagRequest);
			Rule rule = getRule(tagRequest, user);
			// isRandom maps allocation type 0 to the random number manager and any other type to
			// the sequential one, for example type 1 gives isRandom false.
			INumberManager numManager = tagFamily.getNumberManager(encodingFormat, isRandom(rule.getAllocation_type()));
			// Reserves the requested quantity under the chosen rule; the returned bean is filled
			// in below and then persisted.
			RequestBean request = numManager.allocateNumbers(rule, tagRequest.getQuantity(), tagRequest.getRequestSource());
			
            IResource resource = (new ResourceManager()).getResource(tagRequest.getResourceName());
            // The prefix is stored with the request, so confirmTags and getTags later encode the
            // numbers with this same prefix.
            String tagPrefix = tagFamily.getEncoder(encodingFormat).getTagPrefix(tagRequest, resource);
			
            request.setEncodingType(tagRequest.getEncodingFormat());
			request.setTagPrefix(tagPrefix);
    		request.setUser(user);
    		request.setEventTimeStamp(Calendar.getInstance().getTimeInMillis());
	        
			// The request is persisted first; its returned id is what the scheduler and the caller
			// receive.
			requestID = DBUtil.createRequest(request);
            
            IScheduler scheduler = SchedulerFactory.getInstance().getScheduler();
            // The id is handed to the scheduler here, and confirmTags removes it again once the
            // request is confirmed.
            scheduler.schedule(requestID);
            
            // Test hook that can raise a DatabaseException before the commit, which exercises the
            // rollback path below.
            TestExceptionUtility.throwDatabaseException("SNMCreateTagBeforeCommit");
            
            // Commits only after allocation, persistence and scheduling have all succeeded.
            com.ibm.ts.snm.common.utils.DBUtil.endTransaction(ut);
	    } catch (RequestValidationException e) {
            com.ibm.ts.snm.common.utils.DBUtil.rollBack(ut);
	        throw e;
    	} catch (EncodingTypeNotSupportedException e) {
            com.ibm.ts.snm.common.utils.DBUtil.rollBack(ut);
            throw e;
    	} catch (RequestQuantityTooLargeException e) {
            com.ibm.ts.snm.common.utils.DBUtil.rollBack(ut);
            throw e;
    	} catch (RuleNotFoundException e) {
            com.ibm.ts.snm.common.utils.DBUtil.rollBack(ut);
            throw e;
    	} catch (AuthorizationException e) {
            com.ibm.ts.snm.common.utils.DBUtil.rollBack(ut);
            throw e;
    	} catch (RuleValidationException e) {
            com.ibm.ts.snm.common.utils.DBUtil.rollBack(ut);
            throw e;
    	} catch (ResourceNotFoundException e) {
    	    com.ibm.ts.snm.common.utils.DBUtil.rollBack(ut);
    	    throw e;
    	} catch(ImplementationException e) {
    	    com.ibm.ts.snm.common.utils.DBUtil.rollBack(ut);
    	    throw e;
    	} catch(DatabaseException e) {
            // Database failures roll back and are turned into an ImplementationException built
            // from message 45801, so callers never see a DatabaseException.
            com.ibm.ts.snm.common.utils.DBUtil.rollBack(ut);
    		logger.error(RFIDICMessages.getMessage(45801).getIdAndMessage());
    		throw new ImplementationException(RFIDICMessages.getMessage(45801).getIdAndMessage(),RFIDICMessages.getMessage(45801).getDescription(),RFIDICMessages.getMessage(45801).getSuggestion());
    	}
		
		
		return requestID;
		
    }    
    
    
	/**
	 * This method performs a confirmation of previously
	 * allocated numbers and returns the status SUCCESS.
	 * @param requestBean the request to confirm.
	 * @param currentUser the current user.
	 * @return String SUCCESS.
	 * @throws UnknownRequestIdException, RequestIdTimedOutException, EventGenerationFailureException, ImplementationException, AuthorizationException.
	 */
	   public String confirmTags(RequestBean requestBean, String currentUser) throws UnknownRequestIdException, RequestIdTimedOutException, EventGenerationFailureException, ImplementationException, AuthorizationException{
            // The user check runs before any state test, so an unauthorised caller is refused
            // whatever state the request is in.
            requestBean.validateUser(currentUser);
            // A request already in state 1 returns SUCCESS without allocating again or sending
            // events, so repeated confirmations are harmless.
            if(requestBean.getState() == 1) {
                return SUCCESS;
            } else if(requestBean.getState() == 2) {
        		IMessage message = RFIDICMessages.getMessage(45024, Long.toString(requestBean.getRequestId()));
        		logger.error(message.getIdAndMessage());        		  
                throw new RequestIdTimedOutException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());                            
            } else {
                
            	INumberManager numberManager = null;
                
            	try {
                	String encodingFormat = requestBean.getEncodingType();
                	// The number manager is chosen from the type stored with the request, so it
                	// matches the one that allocated the numbers in createTags.
                	numberManager = tagFamily.getNumberManager(encodingFormat, isRandom(requestBean.getRequestType()));
            		numberManager.confirmAllocation(requestBean);
                    
            		// Moves the request from state 0 to state 1, after which getTags and
            		// getTagRange refuse it.
            		DBUtil.changeRequestState(requestBean, 0, 1);
                    
                    ReserveEventsManager eventManager = null;
                    if ((ConfigUtil.getInstance().getProperty("enableEventGeneration")).equalsIgnoreCase("true")) {
                    
                            boolean isOneEventPerEPCRequired = false;
                            // When set, the event manager is asked for one event per EPC instead
                            // of one per block of tags.
                            if ((ConfigUtil.getInstance().getProperty("enableSingleEPCPerEvent")).equalsIgnoreCase("true")) {
                                    isOneEventPerEPCRequired = true;
                            }
                            
                            eventManager = tagFamily.getReserveEventsManager();                            
                            // Tags for events are encoded from the stored prefix and the allocated
                            // numbers.
                            String tags[] = tagFamily.getEncoder(encodingFormat).encode(
                                            requestBean.getTagPrefix(), numberManager.getNumbers(requestBean));
                            String event;                            
                            List<String> eventListXML = new ArrayList<String>();
                            // Events carry at most 1000 tags each and are delivered in batches of 50
                            if(tags.length>1000) {
                                    // Tags go out in events of 1000. Each full group of 50 events
                                    // is delivered as soon as it fills, and the leftover events
                                    // are delivered together. For example, 2500 tags give count 2,
                                    // balance 500 and batchCount 0. At j=1 the second branch
                                    // delivers 2 events, and the 500-tag remainder is then
                                    // delivered on its own.
                                    int count = tags.length / 1000;
                                    int balance = tags.length % 1000;
                                    int counter = 0;
                                    String[] temp = null;
                                    int batchCount = count/50;
                                    int remaingBatchCount = count%50;
                                    int batchCounter=0;
                                    // Counts events since the last full batch; it starts at 1 and
                                    // is reset to 0 just before the increment, so it equals 50 on
                                    // every fiftieth event.
                                    int epcCount=1;
                                    for(int j = 0;j<count;j++) {
                                            temp = new String[1000];
                                            for(int k = 0; k<1000;k++) {
                                                    temp[k] = tags[counter++];
                                            }
                                                    event = eventManager.generateReserveEvents(encodingFormat, temp, isOneEventPerEPCRequired);
                                                    eventListXML.add(event);    
                                                    // Delivers a full batch of 50 events. For count 60,
                                                    // it fires at j=49, and the remaining 10 events are
                                                    // delivered by the third branch at j=59.
                                                    if(batchCounter<batchCount && epcCount==50) {
                                                       if(logger.isDebugEnabled())    logger.debug(RFIDICMessages.getMessage(21396140, new Integer(j).toString()).getIdAndMessage());
                                                       eventManager.deliverEvents(eventListXML);
                                                       eventListXML.clear();
                                                       batchCounter++;
                                                       epcCount=0;
                                                    }else if(batchCount==0 && j==remaingBatchCount-1 && j!=0) {
                                                        if(logger.isDebugEnabled())    logger.debug(RFIDICMessages.getMessage(21396141, new Integer(j).toString()).getIdAndMessage());
                                                       eventManager.deliverEvents(eventListXML);
                                                       eventListXML.clear();
                                                    }else if(batchCount!=0 && batchCounter==batchCount && j==count-1 && j!=0) {
                                                        if(logger.isDebugEnabled())    logger.debug(RFIDICMessages.getMessage(21396142, new Integer(j).toString()).getIdAndMessage());
                                                       eventManager.deliverEvents(eventListXML);
                                                       eventListXML.clear();
                                                    }
                                             epcCount++;
                                    }
                                    // The last partial block of tags becomes its own event and is
                                    // delivered together with any events still in the list.
                                    if(balance!=0) {
                                            temp = new String[balance];
                                            for(int k = 0 ; k <balance;k++) {
                                                    temp[k] = tags[counter++];
                                            }
                                            event = eventManager.generateReserveEvents(encodingFormat, temp, isOneEventPerEPCRequired);
                                            eventListXML.add(event);    
                                            eventManager.deliverEvents(eventListXML);                                                  
                                            eventListXML.clear();
                                    }
                            } else {
                                    // 1000 tags or fewer, including exactly 1000, go out as one
                                    // event in one delivery.
                                    event = eventManager.generateReserveEvents(encodingFormat, tags, isOneEventPerEPCRequired);
                                    eventListXML.add(event);    
                                    eventManager.deliverEvents(eventListXML);
                                    eventListXML.clear();
                            }
                    }                    
                    
                    IScheduler scheduler = SchedulerFactory.getInstance().getScheduler();
                    // Removes the id that createTags scheduled, now that the request is confirmed.
                    scheduler.remove(requestBean.getRequestId());
                    
                    // Test hook that can raise a DatabaseException after confirmation and events,
                    // reaching the catch below.
                    TestExceptionUtility.throwDatabaseException("SNMConfirmTagsBeforeCommit");
                    
            	} catch (DatabaseException e) {
            		// Database failures during confirmation become an ImplementationException
            		// built from message 45161.
            		logger.error(RFIDICMessages.getMessage(45161).getIdAndMessage());
                    throw new ImplementationException(RFIDICMessages.getMessage(45161).getIdAndMessage(),RFIDICMessages.getMessage(45161).getDescription(),RFIDICMessages.getMessage(45161).getSuggestion());
            	} catch (EventGenerationFailureException e){
            		logger.error(e);
            		throw e;
            	} catch (ImplementationException e){
            		logger.error(e);
            		throw e;
            	}
            	return SUCCESS;
            }            
	    }


	/**
	 * This method retrieves the tags for a given request and 
	 * returns an ITagResponse.
	 * @param requestBean the request.
	 * @param tagResponseFormat the response format.
	 * @param currentUser the current user.
	 * @return ITagResponse object.
	 * @throws UnknownRequestIdException, ImplementationException, ConfirmedTagRequestException,RequestIdTimedOutException, AuthorizationException.
	 */
	 public ITagResponse getTags(RequestBean requestBean, String tagResponseFormat, String currentUser) throws UnknownRequestIdException, ImplementationException, ConfirmedTagRequestException, RequestIdTimedOutException, AuthorizationException{
		 requestBean.validateUser(currentUser);
		 ITagResponse tagResponse = null;
		 
		 // Numbers can be read only while a request is pending; a confirmed request raises
		 // ConfirmedTagRequestException with no suggestion text.
		 if (requestBean.getState() == 1) {
			IMessage message = RFIDICMessages.getMessage(45023);
			logger.error(message.getIdAndMessage());
        	throw new ConfirmedTagRequestException(message.getIdAndMessage(),message.getDescription(),null);
		 } else if (requestBean.getState() == 2) {
			IMessage message = RFIDICMessages.getMessage(45024, new Long(requestBean.getRequestId()).toString());
			logger.error(message.getIdAndMessage());        		  
            throw new RequestIdTimedOutException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());                            
		} else { 
			 
			 // The number manager and encoder are chosen from the encoding type and request type
			 // stored with the request.
			 INumberManager numberManager = tagFamily.getNumberManager(requestBean.getEncodingType(), isRandom(requestBean.getRequestType()));
			 IEncoder encoder = tagFamily.getEncoder(requestBean.getEncodingType());
			 
			 tagResponse = new TagResponse();
			 tagResponse.setEncodingFormat(requestBean.getEncodingType());
			 tagResponse.setQuantity(requestBean.getQuantity());
			 tagResponse.setTagPrefix(requestBean.getTagPrefix());
			
		    String numbers[] = numberManager.getNumbers(requestBean);
		    // Only this response format, compared ignoring case, returns encoded tags built with
		    // the prefix; any other format returns the raw numbers unencoded.
		    if(tagResponseFormat.equalsIgnoreCase("urn:ibm:ts:SerialNumberManagement:XMLTagResponse")){
		    	tagResponse.setTags(encoder.encode(requestBean.getTagPrefix(), numbers));
		    }
		    else
		    	tagResponse.setTags(numbers);
		 }
		return tagResponse;
	}
	
	
	
	
	
	/**
	 * This method retrieves the tag ranges for a given request and 
	 * returns an ITagResponse
	 * @param requestBean the request.
	 * @param currentUser the current user.
	 * @return ITagResponse object.
	 * @throws UnknownRequestIdException, ImplementationException, ConfirmedTagRequestException,RequestIdTimedOutException, RandomSerialIdRetrievalNotSupportedException, AuthorizationException.
	 */
	 public ITagResponse getTagRange(RequestBean requestBean, String currentUser) throws UnknownRequestIdException, ImplementationException, ConfirmedTagRequestException, RequestIdTimedOutException, RandomSerialIdRetrievalNotSupportedException, AuthorizationException{
		 requestBean.validateUser(currentUser);
		 TagResponse tagResponse = null;
		 
		 // Same state rules as getTags: the range is readable only while the request is in neither
		 // state 1 nor state 2.
		 if (requestBean.getState() == 1) {
			logger.error(RFIDICMessages.getMessage(45023).getIdAndMessage());
        	throw new ConfirmedTagRequestException(RFIDICMessages.getMessage(45023).getIdAndMessage(),RFIDICMessages.getMessage(45023).getDescription(),null);
		 } else if (requestBean.getState() == 2) {
			 IMessage message = RFIDICMessages.getMessage(45024, new Long(requestBean.getRequestId()).toString());
			 logger.error(message.getIdAndMessage());        		  
             throw new RequestIdTimedOutException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());                            
		 } else { 
		 
			 INumberManager numberManager = tagFamily.getNumberManager(requestBean.getEncodingType(), isRandom(requestBean.getRequestType()));
			 IEncoder encoder = tagFamily.getEncoder(requestBean.getEncodingType());
			 
			 tagResponse = new TagResponse();
			 tagResponse.setEncodingFormat(requestBean.getEncodingType());
			 tagResponse.setQuantity(requestBean.getQuantity());
			
             // The number manager supplies the range, which is always encoded, so this method
             // takes no response-format choice.
             String numbers[] = numberManager.getNumberRange(requestBean);
			 tagResponse.setTags(encoder.encode(requestBean.getTagPrefix(), numbers));
		 }
		return tagResponse;
	}
	
	
	
	/**
	 * This method is used for rolling back (unconfirming) previously
	 * allocated numbers against the given request Id.
	 * @param requestID the request ID.
	 * @throws ImplementationException.
	 */
	public void unconfirmTags(long requestID) throws ImplementationException{
	    
	    RequestBean requestBean = null;
	    
	    try {
	    	// Loads the request by id; a database failure is logged with its cause and becomes an
	    	// ImplementationException whose description is the database message.
	    	requestBean = DBUtil.getRequest(requestID);
	    } catch(DatabaseException e) {
    		logger.error(RFIDICMessages.getMessage(45160).getIdAndMessage(), e);
	        throw new ImplementationException(RFIDICMessages.getMessage(45160).getIdAndMessage(),e.getMessage(),"");
	    }

        //If the given request is already EXPIRED, throw an exception
        if (requestBean.getState() == 2) {
    		IMessage message = RFIDICMessages.getMessage(45024, new Long(requestID).toString());
    		logger.error(message.getIdAndMessage());
            throw new RequestIdTimedOutException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
        }
	    
	    //If the given request id is in PENDING state, perform the rollback operation on it
	    if (requestBean.getState() == 0) {
        	String encodingFormat = requestBean.getEncodingType();
        	INumberManager numberManager = tagFamily.getNumberManager(encodingFormat, isRandom(requestBean.getRequestType()));
        	try {
        		numberManager.rollbackAllocation(requestBean);    
        		// Rolled-back requests move to state 2, the same state as timed-out ones, so a
        		// second call raises RequestIdTimedOutException.
        		DBUtil.changeRequestState(requestBean, 0, 2);
        	} catch (DatabaseException e) {
        		throw new ImplementationException(e.getMessage(),"","");        	
        	}
	    }
	}
   
    /**
     * This method returns serial ids to the given resource.
     * @param resource
     * @param tagStringList
     * @return long num_of_records_updated
     * @throws EncodingTypeNotSupportedException
     * @throws ResourceNotFoundException
     * @throws EventGenerationFailureException
     * @throws TagReturnFailureException
     * @throws ImplementationException
     */
    public long returnTags(IResource resource, String[] tagStringList) throws EncodingTypeNotSupportedException, ResourceNotFoundException, EventGenerationFailureException,
    TagReturnFailureException, ImplementationException {
	            
    	// Set to the input length only when no tag failed; any failure ends in the
    	// TagReturnFailureException thrown from createTagReturnFailureException.
    	long numOfRecordsUpdated = 0;
    	List<String> eventListXML = new ArrayList<String>();
    	
        UserTransaction ut = DBUtil.getUserTransaction();
	            
        try {
            
            // Collects tag string to reason code for every tag that fails at any stage: decoding,
            // resource check, rule match or number return.
            Map tagReturnResponseMap = new HashMap();
			DBUtil.beginTransaction(ut);	            
			// The decoder maps each tag string either to an ITag or to a failure value; the
			// failure values are later read as String reason codes.
			Map tagStringVsTagObjMap = tagFamily.getDecoder(resource.getEncodingFormat()).decode(tagStringList);
			
			List tagObjectList = new ArrayList();
			for (int i=0; i<tagStringList.length; i++) {				
				// Lookups use the trimmed string, so the decoder's map is expected to be keyed by
				// trimmed tag strings.
				String tagString = tagStringList[i].trim();
				Object tagObj = tagStringVsTagObjMap.get(tagString);
				if (tagObj instanceof ITag)
					tagObjectList.add(tagObj);					
				else
					tagReturnResponseMap.put(tagString, tagObj);
			}
			
        	//Checking in all tags against the resource list.
			Map errorMap = getTagListBelongingToResource(resource, tagObjectList);
            if(errorMap.size()>0) {
                tagReturnResponseMap.putAll(errorMap);
            }
            
            RulesManager rm = new RulesManager();
            List rulesForThisResource = rm.getAllRules(resource);
            // Ordering matters because getRuleVsTagListMap gives each tag to the first rule in
            // this list whose range holds it.
            rulesForThisResource = sortRuleList(rulesForThisResource);
                
            if(logger.isDebugEnabled()) logger.debug(RFIDICMessages.getMessage(21396004 ,(new Integer(rulesForThisResource.size())).toString()).getIdAndMessage());
            
            //Check all tags against all the rules.
            Map ruleVsTagList = getRuleVsTagListMap(rulesForThisResource,tagObjectList);
            List unknownTags = (List)ruleVsTagList.get("5");
            if(unknownTags!=null && unknownTags.size()>0) {
                Iterator iter = unknownTags.iterator();
                while(iter.hasNext()) {
                    ITag unknownTag = (ITag)iter.next();
                    tagReturnResponseMap.put(unknownTag.getTagString(),"5");
                }
                // The "5" entry is removed so that every remaining key can be cast to Rule in the
                // loops below.
                ruleVsTagList.remove("5");
            }
            
            Set keySet = ruleVsTagList.keySet();
            
            
            for(Iterator iter = keySet.iterator(); iter.hasNext();) {
                Rule rule = (Rule)iter.next();
                if (logger.isDebugEnabled()) logger.debug(RFIDICMessages.getMessage(21396005, rule.getRule_name()).getIdAndMessage());
                List tagListForRule = (List)ruleVsTagList.get(rule);
                for(Iterator iterator = tagListForRule.iterator(); iterator.hasNext();) {
                    ITag tag = (ITag)iterator.next();
                }
            }
                
            
            for(Iterator iter = keySet.iterator(); iter.hasNext();) {
                Rule rule = (Rule)iter.next();
                Map tagReturnFailureReasonMap = null;
                // Allocation type 1 selects the sequential number manager and every other type
                // selects the random one; for the types in use, 0 and 1, this matches isRandom,
                // where only 0 means random.
                if(rule.getAllocation_type() == 1) {
                    tagReturnFailureReasonMap = tagFamily.getNumberManager(rule.getEncoding_type(),false).returnNumbers(rule, (List)ruleVsTagList.get(rule));
                } else {
                    tagReturnFailureReasonMap = tagFamily.getNumberManager(rule.getEncoding_type(),true).returnNumbers(rule, (List)ruleVsTagList.get(rule));
                }
                // Failure maps from the number managers are merged in with tag string keys, like
                // the entries gathered above.
                tagReturnResponseMap.putAll(tagReturnFailureReasonMap);
            }
            
            if(tagReturnResponseMap.size()>0) { 
                // This call always throws, so the events and the commit below are reached only
                // when every tag was returned.
                createTagReturnFailureException(tagReturnResponseMap);
            } else {
                numOfRecordsUpdated = tagStringList.length;            
            }
            
            ReserveEventsManager eventManager = null;
            // Unreserve events use the same blocks of 1000 and batches of 50 as confirmTags,
            // traced there, but are built from the raw input strings.
            if ((ConfigUtil.getInstance().getProperty("enableEventGeneration")).equalsIgnoreCase("true")) {	            
            
                boolean isOneEventPerEPCRequired = false;
                if ((ConfigUtil.getInstance().getProperty("enableSingleEPCPerEvent")).equalsIgnoreCase("true")) {
                        isOneEventPerEPCRequired = true;
                }
                eventManager = tagFamily.getReserveEventsManager();                        
                                        
                try {
                		String event;
                        // Events carry at most 1000 tags each and are delivered in batches of 50
                        if(tagStringList.length>1000) {
                                int count = tagStringList.length / 1000;
                                int balance = tagStringList.length % 1000;
                                int counter = 0;
                                String[] temp = null;
                                int batchCount = count/50;
                                int remaingBatchCount = count%50;
                                int batchCounter = 0;                       
                                int epcCount=1;
                                
                                for(int j = 0;j<count;j++) {
                                	temp = new String[1000];
                                	for(int k = 0; k<1000;k++) {
                                		temp[k] = tagStringList[counter++];
                                	}
                                	event = eventManager.generateUnreserveEvents(resource.getEncodingFormat(), temp, isOneEventPerEPCRequired); 
                                    eventListXML.add(event);    
                                    if(batchCounter<batchCount && epcCount==50) {
                                       if(logger.isDebugEnabled()) logger.debug(RFIDICMessages.getMessage(21396145, new Integer(j).toString()).getIdAndMessage());
                                       eventManager.deliverEvents(eventListXML);
                                       eventListXML.clear();
                                       batchCounter++;
                                       epcCount=0;
                                    }else if(batchCount==0 && j==remaingBatchCount-1 && j!=0) {
                                    	if(logger.isDebugEnabled()) logger.debug(RFIDICMessages.getMessage(21396143, new Integer(j).toString()).getIdAndMessage());
                                       eventManager.deliverEvents(eventListXML);
                                       eventListXML.clear();
                                    }else if(batchCount!=0 && batchCounter==batchCount && j==count-1 && j!=0) {
                                    	if(logger.isDebugEnabled()) logger.debug(RFIDICMessages.getMessage(21396144, new Integer(j).toString()).getIdAndMessage());
                                       eventManager.deliverEvents(eventListXML);
                                       eventListXML.clear();
                                    }
                                    epcCount++;
                                }
                                
                                if(balance!=0) {
                                	temp = new String[balance];
                                	for(int k = 0 ; k <balance;k++) {
                                		temp[k] = tagStringList[counter++];
                                	}
                                    event = eventManager.generateUnreserveEvents(resource.getEncodingFormat(), temp, isOneEventPerEPCRequired); 
                                    eventListXML.add(event);    
                                    eventManager.deliverEvents(eventListXML);                                                    
                                    eventListXML.clear();
                                }
                        }  else {
                        	event = eventManager.generateUnreserveEvents(resource.getEncodingFormat(), tagStringList, isOneEventPerEPCRequired); 
                            eventListXML.add(event);    
                            eventManager.deliverEvents(eventListXML);
                            eventListXML.clear();
                        }            
                
                } catch (EventGenerationFailureException e){
                    // A failed event rolls back the whole return, so the numbers are not left
                    // returned without their events.
                    DBUtil.rollBack(ut);
                    throw e;
                }
            }
            
            // Test hook that can raise a DatabaseException just before the commit, reaching the
            // rollback in the catch below.
            TestExceptionUtility.throwDatabaseException("SNMReturnTagsBeforeCommit");
            
			// Commits only after the numbers are returned and any events are delivered.
			DBUtil.endTransaction(ut);
        } catch (DatabaseException e) {
            DBUtil.rollBack(ut);
	        // Database failures become an ImplementationException built from message 45811, and
	        // the database message itself is logged.
	        IMessage message = RFIDICMessages.getMessage(45811);
	    	logger.error(message.getIdAndMessage());
	    	logger.error(e.getMessage());    
	    	throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());                              
	    } catch (EncodingTypeNotSupportedException e) {
            DBUtil.rollBack(ut);
            throw e;
	    } catch (RequestValidationException e) {
            DBUtil.rollBack(ut);
	        throw e;
	    } catch (ResourceNotFoundException e) {
            DBUtil.rollBack(ut);
	        throw e;
	    } catch (ImplementationException e) {
            DBUtil.rollBack(ut);
	        throw e;
	    }
	            
	    return numOfRecordsUpdated;
    }
   
    /*
     * @see com.ibm.ts.snm.common.managers.ITagManager#getAllRulesForUser(java.lang.String)
     */
    public String[] getAllRulesForUser(String user) throws ImplementationException {
        return PolicyManager.getPolicyManager().getAllRules(user);                
    }
   
    /**
     * Throws an TagReturnFailureException
     * @param returnTagResponseMap
     * @throws TagReturnFailureException
     */
    private void createTagReturnFailureException(Map returnTagResponseMap) throws TagReturnFailureException {
        
        // The keys are copied to a list so that each failed tag gets one indexed slot in the
        // array.
        List retuntMapKeyList = new ArrayList(returnTagResponseMap.keySet());
        FailedTagType[] failedTagArray = new FailedTagType[retuntMapKeyList.size()];
        String tagString;
        String reasonCode;
        
            for(int i =0; i<retuntMapKeyList.size(); i++) {
                tagString = (String)retuntMapKeyList.get(i);
                reasonCode = (String)returnTagResponseMap.get(tagString);
    			String description = "";
    			// Reason "1" comes from the resource check and "5" from the rule match in this
    			// class; any other code is shown with an empty description.
    			if(reasonCode.equals("1")) {
                    description = RFIDICMessages.getMessage(45028).getIdAndMessage();
                } else if (reasonCode.equals("3")) {
                    description = RFIDICMessages.getMessage(45030).getIdAndMessage();
                } else if (reasonCode.equals("2")) {
                    // For reason "2" only the description text is used, while the other codes use
                    // the id and message.
                    description = RFIDICMessages.getMessage(45029).getDescription();
                } else if(reasonCode.equals("5")) {
                    description = RFIDICMessages.getMessage(45032).getIdAndMessage();                    
                } else if(reasonCode.equals("4")) {
                    description = RFIDICMessages.getMessage(45031).getIdAndMessage();                    
                }
                FailedTagType failedTag = new FailedTagType();
                failedTag.setTag(tagString);
                failedTag.setReasonCode(reasonCode);
    			failedTag.setDescription(description);
                failedTagArray[i] = failedTag;
    		}
    		
    		IMessage message = RFIDICMessages.getMessage(45033);
    		// Always throws, carrying every failed tag, so the method never returns normally.
    		throw new TagReturnFailureException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion(), failedTagArray);
        
        
    }
   
   private boolean isRandom(int allocatioType) {
       // Only allocation type 0 counts as random; for example 1 or 2 give false.
       return allocatioType==0? true:false;
   }
   
   private Map getRuleVsTagListMap(List rules, List tagLists) {
                
       Map ruleVsTagList = new HashMap();
       
       for(Iterator iter = rules.iterator(); iter.hasNext();) {
           Rule currentRule = (Rule)iter.next();
           List ruleTagList = new ArrayList();
           int diffWithStart = 0;
           int diffWithEnd = 0;
           // Only rules of type 0 can claim tags; rules of other types never appear in the result.
           if(currentRule.getRule_type()==0) {
               String ruleStart = currentRule.getStart_id();
               String ruleEnd = currentRule.getEnd_id();
    	       // The enumerator built from the rule supplies the value-to-index table that diff
    	       // uses to compare serial numbers.
    	       SIDEnumerator enumerator = SIDEnumerator.getSIDEnumerator(currentRule);
    	       
               ITag tag;
        	   for (Iterator iterator = tagLists.iterator(); iterator.hasNext();){
                    tag = (ITag)iterator.next();
                    
                    diffWithStart = EnumeratorHelper.diff(tag.getSerialNumber(), ruleStart, enumerator.getValueVsIndex());
                    diffWithEnd = EnumeratorHelper.diff(tag.getSerialNumber(), ruleEnd, enumerator.getValueVsIndex());
                    
                    // A tag is taken when its difference from the start is at most 0 and from the
                    // end at least 0, so a value equal to either bound counts if diff yields 0 for
                    // equal values.
                    if ((diffWithStart <=0 ) &&  (diffWithEnd >=0 )){
                        ruleTagList.add(tag);
                        // Removing through the iterator shrinks the caller's list, so each tag
                        // goes to at most one rule and the list ends up holding only unmatched
                        // tags.
                        iterator.remove();
                    }
                    
        	   }
                    // Rules that matched no tag are left out, so the caller calls returnNumbers
                    // only for rules with work.
                    if(ruleTagList.size()>0) {
                        ruleVsTagList.put(currentRule,ruleTagList);
                    }
           }           
       }
    // Leftover tags, the same list object the caller passed in, are stored under the String key
    // "5" next to the Rule keys.
    if(tagLists.size()>0) ruleVsTagList.put("5",tagLists);
    return ruleVsTagList;
   }
   
   
   /**
    * Removes the tags not belonging to the resource from the given
    * tag list and returns them mapped to reason code "1".
    * @param resource
    * @param tagList
    * @return Map
    */
   private Map getTagListBelongingToResource(IResource resource, List tagList) {
       
       Map errorMap = new HashMap();
       
       ITag tag;
       for (Iterator iter = tagList.iterator(); iter.hasNext();) {
           tag = (ITag)iter.next();
           // Resource identifiers are compared ignoring case; a mismatched tag is removed in place
           // and given reason "1".
           if(!(tag.getResourceIdentifier().equalsIgnoreCase(resource.getResourceIdentifier()))) {
               errorMap.put(tag.getTagString(),"1");
               iter.remove();
           }
       }
       return errorMap;
   }

   /**
	 * This method is called to retrieve the pertinent rule with respect to the 
	 * request. If the request names a rule, that rule is validated and used;
	 * otherwise a matching rule is looked up for the resource.
	 * @param: ITagRequest request
	 * @param: String user
	 * @return: Rule
	 * @throws: ImplementationException
	 * @throws: RuleNotFoundException
	 * @throws: AuthorizationException
	 */
       private Rule getRule(ITagRequest tagRequest, String user) throws ImplementationException, RuleNotFoundException, AuthorizationException, RuleValidationException {
       Rule rule = null;
       // The resource is looked up by name and is used both for the ownership check and for the
       // resource id in the SQL below.
       IResource resource = (new ResourceManager()).getResource(tagRequest.getResourceName());
       IRulesManager ruleManager = new RulesManager();
       
	   // A non-blank rule name selects that rule directly; otherwise the rule is searched for in
	   // the database, limited to the rules the user's policy allows.
	   if (tagRequest.getRuleName() != null && tagRequest.getRuleName().trim().length() > 0) {
		   rule =  ruleManager.getRule(tagRequest.getRuleName());
		   // A named rule must be system-wide or belong to the requested resource; otherwise the
		   // request is refused with message 45054.
		   if (!rule.isSysWideRule() && resource.getResourceID() != rule.getResource_id()) 
		   {
				   IMessage message = RFIDICMessages.getMessage(45054, new Object[]{tagRequest.getRuleName(), tagRequest.getResourceName()});
				   throw new RequestValidationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
			}
		   
		   // Only rule type 0 can be used to allocate; other types are refused with message 45027.
		   if (rule.getRule_type() != 0) {
			   		IMessage message = RFIDICMessages.getMessage(45027, tagRequest.getRuleName());
				    throw new RequestValidationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		   }
		   
		   		//The numeric range check applies only to non-barcode numeric encodings.
			   if (!tagFamily.isBarcodeEncoding(tagRequest.getEncodingFormat())) {
			      if (tagFamily.isNumericEncoding(tagRequest.getEncodingFormat())) {
			           // Numeric encodings need both rule bounds to parse as numbers no larger
			           // than the family maximum, as checked in isRuleApplicable.
			           if (!isRuleApplicable(rule.getStart_id(), rule.getEnd_id())) {
				    	  IMessage message = RFIDICMessages.getMessage(45061, tagRequest.getRuleName());
                          throw new RequestValidationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
				       }
			    }
		   }
		   
			 if (ContextHelper.isSecurityEnabled()) {
		       // The policy check is made only when security is enabled.
		       PolicyManager.getPolicyManager().isUserAuthorised(user, tagRequest.getRuleName());
		     }
		   	
	    } else {
	    	boolean policySwitch = (((ConfigUtil.getInstance().getProperty("ITS2.0.2.0APIOnly")).equalsIgnoreCase("false")) ? true : false);
		    String[] rulesNames = null;
		    if (ContextHelper.isSecurityEnabled() && policySwitch) {
	    	    rulesNames = PolicyManager.getPolicyManager().getAllRules(user);
	    	    // A policy that grants the user no rules ends the search at once with
	    	    // RuleNotFoundException.
	    	    if(rulesNames.length == 0) {
	    	        IMessage message = RFIDICMessages.getMessage(45055);
	    	        throw new RuleNotFoundException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
	    	    }
		    }
		    
		    // With three allowed names the clause is " RULE_NAME IN ( ?,?,? ) AND "; without a
		    // policy it is a single space.
		    String ruleNameClause = (rulesNames == null ? " " : " RULE_NAME IN ( " +  putQuestionMarks(rulesNames.length) + " ) AND ") ;
			// The system-wide resource is included so that system-wide rules match as well as the
			// resource's own.
			IResource sysWideResource = (new ResourceManager()).getResource(tagFamily.getSystemWideResourceName());
			
		    
			// Resource ids, rule type, allocation type and id type are written into the text; only
			// the rule names and the encoding type are bound. PRIORITY DESC puts the preferred
			// rule first.
			String excatRuleSQL = " SELECT RULE_NAME FROM SERIALID.SID_RULE"
			                                                    + " WHERE " 
		                                                        + ruleNameClause
																+ " ( RESOURCE_ID = " + resource.getResourceID() + " OR RESOURCE_ID = " + sysWideResource.getResourceID() + " )"
																+ " AND RULE_TYPE = " + 0
																+ " AND ALLOCATION_TYPE = " + tagRequest.getAllocationType()
																+ " AND ID_TYPE = " + tagRequest.getIdType()
																  + " AND ENCODING_TYPE = ?"
																+ " ORDER BY PRIORITY DESC ";
		    try {
			      	RFIDICDataSource dataSource = DatasourceFactory.getConnection();
					PreparedStmtFactory psf = dataSource.getPreparedStmtFactory();
			    	    ParametrizedQuery pstmt = psf.createPreparedStatement(excatRuleSQL);
					List recordList = null;
					String[] exactRuleParams;
					// Parameters follow the placeholder order: the rule names, then the encoding
					// format last. For names {a, b}, the array is {a, b, format}.
					if (rulesNames != null) {
						exactRuleParams = new String[rulesNames.length + 1];
						System.arraycopy(rulesNames, 0, exactRuleParams, 0, rulesNames.length);
					} else {
						exactRuleParams = new String[1];
					}
					exactRuleParams[exactRuleParams.length - 1] = tagRequest.getEncodingFormat();
					recordList = (List)pstmt.run(new ArrayListHandler(), exactRuleParams);
					
			    if ((recordList != null) && (recordList.size() > 0)) {
					
					 String applicableRule = null;
					 // Only the first row, the highest priority, is used.
					 for(Iterator itr = recordList.iterator(); itr.hasNext();) {
						Object[] ruleRecord = (Object[]) itr.next();
						applicableRule = (String) ruleRecord[0];
						break;
					 }
					
					IMessage message = RFIDICMessages.getMessage(145059, applicableRule);
			    	logger.info(message.getIdAndMessage());
					
				    	rule = ruleManager.getRule(applicableRule);
				} else {
							// With no rule for the exact encoding type, the search is repeated
							// without the encoding condition, also reading each rule's start and
							// end ranges.
							String equivallentRuleSQL = " SELECT RULE_NAME,START_RANGE, END_RANGE FROM SERIALID.SID_RULE"
			                                                    + " WHERE " 
		                                                        + ruleNameClause
																+ " ( RESOURCE_ID = " + resource.getResourceID() + " OR RESOURCE_ID = " + sysWideResource.getResourceID() + " )"
																+ " AND RULE_TYPE = " + 0
																+ " AND ALLOCATION_TYPE = " + tagRequest.getAllocationType()
																+ " AND ID_TYPE = " + tagRequest.getIdType()
																+ " ORDER BY PRIORITY DESC ";
							pstmt = psf.createPreparedStatement(equivallentRuleSQL);
					recordList = null;
							if (rulesNames != null) {
								recordList = (List)pstmt.run(new ArrayListHandler(), rulesNames);
							} else {
								recordList = (List)pstmt.run(new ArrayListHandler());
							}
							
							 if ((recordList == null) || (recordList.size() <= 0)) {
								 IMessage message = RFIDICMessages.getMessage(45022);
						    	 throw new RuleNotFoundException(message.getIdAndMessage(), message.getDescription(),message.getSuggestion());
							 } else {
								 
								String applicableRule = null;
								// For numeric encodings, the first rule by priority whose range
								// fits the family maximum wins; for other encodings, the top row
								// is taken.
								if (tagFamily.isNumericEncoding(tagRequest.getEncodingFormat())) {
							    applicableRule = getApplicableRuleForRequest(recordList, tagRequest);
						    	} else {
							    	for(Iterator itr = recordList.iterator(); itr.hasNext();) {
								Object[] ruleRecord = (Object[]) itr.next();
								applicableRule = (String) ruleRecord[0];
								break;
							    	}
						    	}
								
								IMessage message = RFIDICMessages.getMessage(145059, applicableRule);
						    	logger.info(message.getIdAndMessage());

								rule = ruleManager.getRule(applicableRule);

						     }
				}
		    } catch (DatabaseException e) {
                logger.error(e);
        		// Database errors become an ImplementationException carrying the SQL exception's
        		// message.
        		throw new ImplementationException(e.getSQLException().getMessage(),"","");
        	}
	    }
		 
		// A system-wide rule is copied, and the copy carries the requesting resource's id in place
		// of its own.
		if (rule.isSysWideRule())
		{
			Rule tempRule = null;
			try {
				tempRule = (Rule) rule.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				 IMessage message = RFIDICMessages.getMessage(46046);
                 logger.error(message.getIdAndMessage());
                 throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
			}
			tempRule.setResource_id(resource.getResourceID());
			return tempRule;
		}
		 
	    return rule;
      }
       
	  /**
	   * Builds the bind list for the IN clause: 3 gives "?,?,?" and 1 gives "?". The caller passes
	   * at least 1, since an empty policy list throws earlier.
	   */
	  private String putQuestionMarks(int length) {
		
		String markWithComma = "?,";
		String lastMark = "?"; 
		String result = "";
		for (int i =0; i < length -1;i++) {
			result = result + markWithComma;
		}
		
		result = result + lastMark;
		return result;
	  }

	 private String getApplicableRuleForRequest(List rules, ITagRequest request) throws RuleNotFoundException {
		// Rows arrive in priority order, so the first row whose range passes isRuleApplicable is
		// the highest-priority fit; if none pass, RuleNotFoundException 45022 is thrown.
		for (Iterator iter = rules.iterator(); iter.hasNext();) {
					Object[] ruleRecord = (Object[]) iter.next();
					if (isRuleApplicable((String)ruleRecord[1], (String)ruleRecord[2])) {
						return (String) ruleRecord[0];
					}
			}
					IMessage message = RFIDICMessages.getMessage(45022);
		    		throw new RuleNotFoundException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
	 }

	private boolean isRuleApplicable(String ruleStart, String ruleEnd) {
		
		long ruleLowerLimit = 0;
		long ruleUpperLimit = 0;
		// Bounds that are not whole numbers, such as "A100" or an empty string, make the rule
		// inapplicable instead of raising an error.
		try {
			 ruleLowerLimit = Long.parseLong(ruleStart);
			 ruleUpperLimit = Long.parseLong(ruleEnd);
		} catch (NumberFormatException e){
			     return false;	
		}
		
		// Both bounds must be at or below the family maximum. With a maximum of 999, the range
		// "100" to "5000" fails and "0" to "999" passes.
		if ((ruleLowerLimit <= tagFamily.getMaxNumericEncodingID()) && (ruleUpperLimit <= tagFamily.getMaxNumericEncodingID())) {
			return true;
		} else {
			     return false;
		}
	 }
	 
	 
	
	/**
	 * Sorts the rule list according to rule id type.
	 * order is 3,2,1,0
	 * i.e. id type 3, alphanumeric, alpha and numeric. 
	 * @param ruleList
	 * @return List
	 */
	private List<Rule> sortRuleList(List<Rule> ruleList ) {
		
		// A null list comes back as null, and order within each group is kept.
		if(ruleList == null) {
			return null;
		}
		
		List<Rule> sortedList = new ArrayList<Rule>();
		List<Rule> alphaList = new ArrayList<Rule>();
		List<Rule> numericList = new ArrayList<Rule>();
		List<Rule> alphaNumericList = new ArrayList<Rule>();
		
		Iterator<Rule> iter = ruleList.iterator();
		while(iter.hasNext()) {
			Rule rule = iter.next();
			// Id type 3 rules come first, then 2, then 1, then every other value. For example,
			// types [0, 3, 1, 2] come out as [3, 2, 1, 0].
			if (3 == rule.getIdtype()) {
				sortedList.add(rule);
			}
			else if (2 == rule.getIdtype()) {
				alphaNumericList.add(rule);
			}
			else if (1 == rule.getIdtype()) {
				alphaList.add(rule);
			}
			else {
				numericList.add(rule);
			}
		}
		
		sortedList.addAll(alphaNumericList);
		sortedList.addAll(alphaList);
		sortedList.addAll(numericList);
		
		return sortedList;
	}
}
