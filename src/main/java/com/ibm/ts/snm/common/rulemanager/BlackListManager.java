package com.ibm.ts.snm.common.rulemanager;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.db.ParametrizedQuery;
import com.ibm.rfidic.utils.db.PreparedStmtFactory;
import com.ibm.rfidic.utils.db.RFIDICDataSource;
import com.ibm.rfidic.utils.logger.Logger;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.enumerator.SIDEnumerator;
import com.ibm.ts.snm.common.jaxrpc.exception.IDSpaceNotAvailableException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.InvalidRangeException;
import com.ibm.ts.snm.common.jaxrpc.exception.OutOfBoundsException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleValidationException;
import com.ibm.ts.snm.common.managers.AllocationTypeFactory;
import com.ibm.ts.snm.common.managers.IAllocationType;
import com.ibm.ts.snm.common.managers.IBlackListManager;
import com.ibm.ts.snm.common.managers.IEnumerator;
import com.ibm.ts.snm.common.managers.IRulesValidator;
import com.ibm.ts.snm.common.managers.RuleValidatorFactory;
import com.ibm.ts.snm.common.managers.TagFamilyFactory;
import com.ibm.ts.snm.common.model.IDSpaceMangerImpl;
import com.ibm.ts.snm.common.numbermanager.IDSpace;
import com.ibm.ts.snm.common.utils.DBUtil;
import com.ibm.ts.snm.common.utils.RuleUtil;

import java.text.Collator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.dbutils.handlers.ArrayListHandler;

/**
 * This class provides functionality to manage blackLists. 
 *
 */
public class BlackListManager implements IBlackListManager {
		
	private static final Logger logger = Logger.getLogger(BlackListManager.class);
	
	//If the system has DB2 backend, then set this to true
	private static boolean isDB2 = false;
	private static boolean isIfx = false;
	//This is the number of rules that will be fetched at a time from the rules table. 
	private static int batchSize = 100;
	
	/**
	 * This method applies a blackList by removing any unallocated numbers falling in the blacklist range.
	 * If the rule is not sysWide, this method looks only at the IDSpaces of the rule's resource, but if the rule
	 * is sysWide then the method looks at the IDSpaces of all overlapping rules in the system. Blacklists that
	 * overlap already allocated numbers are handled by the allocation type of the rule.
	 * @param blRule this is the rule that represents a blackList
	 * @throws DatabaseException
	 * @throws ImplementationException
 	 * @throws RuleValidationException 
	 * @throws InvalidRangeException 
	 */
	@Override
	public void applyBlackList(Rule blRule) throws DatabaseException, ImplementationException, InvalidRangeException, RuleValidationException{
		 Rule rule;
		try {
			IRulesValidator validator = RuleValidatorFactory.getRuleValidatorFactory().getRuleValidator(blRule.getEncoding_type());//Rule-validation
			StringBuffer strBuf = new StringBuffer();
			//Query to get the IDSpaces together with their rules.
			
			strBuf.append("SELECT RUL.RULE_NAME, RUL.ALLOCATION_TYPE, IDS.IDSPACE_ID, IDS.START_ID, IDS.QUANTITY, IDS.STATE, IDS.AVAILABLE");
			strBuf.append(" FROM SERIALID.IDSPACE IDS, SERIALID.SID_RULE RUL WHERE RUL.RULE_ID = IDS.RULE_ID ");
			if(blRule.isSysWideRule()){
				strBuf.append(getAllMatchingRules(blRule,validator));
			}else {
				strBuf.append(" AND IDS.RESOURCE_ID = "+blRule.getResource_id());
				strBuf.append( " AND RUL.RULE_TYPE IN (");strBuf.append(0);strBuf.append(",");strBuf.append(2);strBuf.append(")");
			}
			RFIDICDataSource dataSource= DatasourceFactory.getConnection();
			PreparedStmtFactory psf = dataSource.getPreparedStmtFactory();
			ParametrizedQuery pstmt = psf.createPreparedStatement(strBuf.toString());
			IEnumerator enumerator=null;
			RulesManager mgr = new RulesManager();
			if(logger.isDebugEnabled()){
				logger.debug(strBuf.toString());
			}
			List recordList = (List)pstmt.run(new ArrayListHandler(), null);
			if(logger.isDebugEnabled()){logger.debug(RFIDICMessages.getMessage(21396031,new Integer(recordList==null?0:recordList.size()).toString()).getIdAndMessage());}
			int idSpace_id=-1;
			String idSpace_Start=null; 
			String idSpace_End=null; 
			long quantity=-1; 
			long available=-1;
			String blStart= blRule.getStart_id();
			String blEnd = blRule.getEnd_id();
			boolean noOverlap;
			if(recordList != null && recordList.size() > 0){
				Iterator recIterator = recordList.iterator();
				while(recIterator.hasNext()){
					Object[] col = (Object[])recIterator.next();
					if(logger.isDebugEnabled()){logger.debug(RFIDICMessages.getMessage(21396021,(String)col[0]).getIdAndMessage());}
					rule = mgr.getRuleWithoutCaching((String)col[0]);
					idSpace_id=DBUtil.toInt(col[2]);
					idSpace_Start=(String)col[3]; 
					quantity=DBUtil.toLong(col[4]); 
					available=DBUtil.toLong(col[6]);
					enumerator = SIDEnumerator.getEnumerator(rule);
					idSpace_End=enumerator.getNthNumber(idSpace_Start,rule,quantity-1);
					
					Rule equivBlRule = RuleUtil.getEquivalentBLRule(rule,blRule);
					blStart= equivBlRule.getStart_id();
					blEnd = equivBlRule.getEnd_id();
					// An empty or null start from getEquivalentBLRule means the blacklist cannot
					// be expressed in this rule's encoding.
					if(blStart==null || "".equals(blStart)){
						//since black list does not fall on the same encoding, no point doing any thing with this rule
						continue;
					}
					noOverlap = validator.checkNoOverlap(blStart, blEnd, idSpace_Start, idSpace_End);
					if(!noOverlap){
						//black List overlaps this Idspace
						if(quantity==available){
							//Idspace is not being used, so it can be purged 
							updateUnusedIDSpace(enumerator, rule, equivBlRule,validator,idSpace_id, idSpace_Start,quantity);
						} else {
							//Idspace is being used 
							String end_Id=enumerator.getNthNumber(idSpace_Start,rule,quantity-available-1);
							if(logger.isDebugEnabled()){logger.debug(RFIDICMessages.getMessage(21396033,idSpace_Start).getIdAndMessage());}//21396033
							 noOverlap = validator.checkNoOverlap(idSpace_Start, end_Id, blStart, blEnd);
							if(noOverlap){//BL doesn't overlap with already allocated range, so the free part of the Idspace is trimmed
								Object[] argsListForMessage = {idSpace_Start,blStart, new Long(quantity).toString()};
								if(logger.isDebugEnabled()){logger.debug(RFIDICMessages.getMessage(21396034,argsListForMessage).getIdAndMessage());}//21396034
								
								// The IDSpace is cut to end just before blStart. Everything from
								// blStart onward lies above the allocated part, so only free
								// numbers are lost.
								long newQuantity = enumerator.getRangeSize(idSpace_Start, enumerator.getPrevNumber(blStart,rule), rule);
								if(logger.isDebugEnabled()){logger.debug(RFIDICMessages.getMessage(21396037,(new Long(newQuantity).toString())).getIdAndMessage());}
								// The numbers removed are all free ones, so available drops by
								// exactly the amount quantity drops. For example, quantity 100,
								// available 60 and newQuantity 70 give 30.
								long newAvailable = available-(quantity-newQuantity);
								IDSpaceMangerImpl.getIDSpaceManager().updateIDSpace(idSpace_id,null,newQuantity,newAvailable);
							}else {
								//The way the blacklist is configured to deal with already allocated ranges is through allocation type 
								IAllocationType blListImpl = AllocationTypeFactory.getAllocTypeFactory().getAllocTypeImplementation(rule.getAllocation_type());					
								blListImpl.checkNumberConsumed(enumerator, rule, equivBlRule,validator,idSpace_id, idSpace_Start,quantity,available);
							}
						}
					}
				} 
			} 
		}catch(ParseException e){
			e.printStackTrace();
			IMessage message = RFIDICMessages.getMessage(46008);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(),message.getDescription(),message.getSuggestion());							
		}
		catch(NumberFormatException e){
			e.printStackTrace();
			IMessage message = RFIDICMessages.getMessage(46048);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(),message.getDescription(),message.getSuggestion());			
		}catch (OutOfBoundsException e) {
			e.printStackTrace();
			throw new ImplementationException(e.getMessage(),e.getDescription(),e.getSuggestion());
		}catch (RuleNotFoundException e) {
			// A rule that cannot be found ends the whole application loop quietly after logging.
			// Later IDSpaces are not processed.
			logger.error(RFIDICMessages.getMessage(45472).getIdAndMessage());
		}
	}



	/**
	 * This method returns the next IDSpace on start range from the given IDSpace on the same encoding type. 
	 * @param rul
	 * @param idSpace
	 * @return
	 * @throws ParseException 
	 * @throws InvalidRangeException 
	 * @throws DatabaseException 
	 * @throws IDSpaceNotAvailableException
	 * @throws ImplementationException 
	 */
	@Override
	public IDSpace getNextIdSpace(Rule rul, IDSpace idSpace) throws ParseException, InvalidRangeException, IDSpaceNotAvailableException, DatabaseException, ImplementationException
	{
		RulesManager mgr = new RulesManager();
		List blRules = mgr.getSimilarRulesForEncodingFormat(rul.getResource_id(),rul.getEncoding_type(), -1, -1, 1,true, null);
		
		Rule rule;
		try{
			// The rule is cloned because setStart_id below must not change the caller's rule.
			rule = (Rule)rul.clone();
		}catch(CloneNotSupportedException ce){
			ce.printStackTrace();
			IMessage message = RFIDICMessages.getMessage(46046);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(),message.getDescription(),message.getSuggestion());							
		}
		IRulesValidator validator = RuleValidatorFactory.getRuleValidatorFactory().getRuleValidator(rule.getEncoding_type());		
		String start_id = null;
		String end_id = null;
		String bl_rule_start = null;
		String bl_rule_end = null;
		IDSpace newIdSpace = new IDSpace();
		try{
			IEnumerator enumerator = SIDEnumerator.getEnumerator(rule);
			Collator comparator=RuleComparator.getRuleComparator().getComparator();
			if(idSpace!=null){
				//--- IDspace was found earlier, so rule range should be updated.
				start_id=enumerator.getNextNumber(enumerator.getNthNumber(idSpace.getStart(),rule,idSpace.getQuantity()-1),rule);
				if(comparator.compare(validator.varyLength(rule.getEnd_id()),(validator.varyLength(start_id)))<0){	//Rule-validation
					IMessage message = RFIDICMessages.getMessage(46018,rule.getRule_name());
					logger.error(message.getIdAndMessage());
					throw new IDSpaceNotAvailableException(message.getIdAndMessage(),message.getDescription(),message.getSuggestion());
				}
				rule.setStart_id(start_id);
			} else{
				start_id=rule.getStart_id();
			} 
			end_id=rule.getEnd_id();
			if(blRules!=null && !blRules.isEmpty()){
				
				Map map = new TreeMap();
				List blLists = new ArrayList();
				Rule blRule;
				
				Iterator iter = blRules.iterator();
				while(iter.hasNext()){
					blRule = (Rule)iter.next();
					bl_rule_start = blRule.getStart_id();
					bl_rule_end = blRule.getEnd_id();
					// Only blacklists that overlap the remaining start_id..end_id window are kept.
					if(!validator.checkNoOverlap(start_id, end_id, bl_rule_start, bl_rule_end)){
						blLists.add(blRule);
					}
				}
				blLists = returnValidOverlapBlackLists(rule, blLists);
				if(blLists == null || blLists.isEmpty()){
					
				}
				else {
					//it has to be merged first
					map = returnOverlappedBlackLists(validator, blLists);
					//so now we have a map which will have the blLists merged
					if(!map.isEmpty()){
						Rule blRule1 = null;
						Rule blRule2 = null;
						Iterator iter1 = map.keySet().iterator();
						//Only the first two entries of the map are used
						if(map.size() > 1){
							blRule1 = (Rule)map.get(iter1.next());
							blRule2 = (Rule)map.get(iter1.next());
						}
						else{
							blRule1 = (Rule)map.get(iter1.next());
						}
						// The start_id in between or end range
						if(comparator.compare(validator.varyLength(start_id),(validator.varyLength(blRule1.getStart_id())))>=0){//Rule-validation
							if(comparator.compare(validator.varyLength(end_id),(validator.varyLength(blRule1.getEnd_id())))<=0){//Rule-validation
								//no idspace available since the whole range is blocked
								IMessage message = RFIDICMessages.getMessage(46018,rule.getRule_name());
								logger.error(message.getIdAndMessage());
								throw new IDSpaceNotAvailableException(message.getIdAndMessage(),message.getDescription(),message.getSuggestion());
							}
							start_id = enumerator.getNextNumber(blRule1.getEnd_id(),rule);
							if(blRule2 != null){
								// The second blacklist caps the window from above, so the space
								// stays contiguous and free of blacklisted numbers.
								if(comparator.compare(validator.varyLength(end_id),(validator.varyLength(blRule2.getStart_id())))>0){//Rule-validation
									end_id = enumerator.getPrevNumber(blRule2.getStart_id(),rule);
								}
							}
						}
						else{
							// The window starts before the first blacklist, so it is cut to end
							// just before that blacklist. Any space after the blacklist is left
							// for a later call.
							end_id = enumerator.getPrevNumber(blRule1.getStart_id(),rule);
						}
					}					
				}				
			}	
			newIdSpace.setStart(start_id);
			long quantity = enumerator.getRangeSize(start_id,end_id, rule);			
			newIdSpace.setQuantity(quantity);
			newIdSpace.setAvailable(quantity);
			Object[] argsListForMessage = {start_id,end_id};
			if(logger.isDebugEnabled()){logger.debug(RFIDICMessages.getMessage(21396035,argsListForMessage).getIdAndMessage());}//21396035
		} catch (OutOfBoundsException e) {
			e.printStackTrace();
			throw new ImplementationException(e.getMessage(),e.getDescription(),e.getSuggestion());
		}	catch(NumberFormatException e){
			e.printStackTrace();
			IMessage message = RFIDICMessages.getMessage(46048);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(),message.getDescription(),message.getSuggestion());			
		} 
	return newIdSpace;
	}





	/**
	 * Merges overlapping or adjacent blacklists and returns them keyed by their start id.
	 * @param validator 
	 * @param blLists
	 * @return 
	 * @throws ImplementationException 
	 * @throws OutOfBoundsException 
	 */
	private Map returnOverlappedBlackLists(IRulesValidator validator,
			List blLists) throws ImplementationException, OutOfBoundsException {
		Map blMap = new TreeMap();
		Collator comparator = null;
		try {
			comparator = RuleComparator.getRuleComparator().getComparator();
		} catch (ParseException e) {
			e.printStackTrace();
			IMessage message = RFIDICMessages.getMessage(46008);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(),message.getDescription(),message.getSuggestion());			
		}
		Rule rul1 = null;
		Rule rul2 = null;
		
		// A single blacklist is keyed by its raw start id. Merged lists are keyed by
		// varyLength(start), so the key forms differ between the two paths.
		if(blLists.size()==1){
			rul1=(Rule)blLists.get(0);
			blMap.put(rul1.getStart_id(),rul1);
			return blMap;
		}
		IEnumerator enumerator=null;
		for(int i=0;i<blLists.size();i++){
			boolean overlap=false; 
			rul1=(Rule)blLists.get(i);
			for(int j=i+1;j<blLists.size();j++){
				rul2=(Rule)blLists.get(j);
				
				// Overlapping ranges are folded into rul1 as the union of both. rul2 is removed,
				// and j is stepped back so the element that shifts into slot j is not skipped.
				if(!validator.checkNoOverlap(rul1.getStart_id(),rul1.getEnd_id(),rul2.getStart_id(),rul2.getEnd_id())){
					if(comparator.compare(validator.varyLength(rul1.getStart_id()),(validator.varyLength(rul2.getStart_id())))>0){//Rule-validation
						// Merging changes the Rule objects held by the caller's list, not copies
						// of them.
						rul1.setStart_id(rul2.getStart_id());
						if(comparator.compare(validator.varyLength(rul1.getEnd_id()),(validator.varyLength(rul2.getEnd_id())))<0){//Rule-validation
							rul1.setEnd_id(rul2.getEnd_id());
						}
					} else {
						if(comparator.compare(validator.varyLength(rul1.getEnd_id()),(validator.varyLength(rul2.getEnd_id())))<0){//Rule-validation
							rul1.setEnd_id(rul2.getEnd_id());
						}
					}
					blLists.remove(j);
					j--;
					overlap=true;
				} else{
					enumerator=SIDEnumerator.getEnumerator(rul1);
					// Next to each other but not overlapping: when rul1's end plus one reaches
					// rul2, the two ranges are joined into one contiguous range.
					if(!validator.checkNoOverlap(rul1.getStart_id(),enumerator.getNextNumber(rul1.getEnd_id(),rul1),rul2.getStart_id(),rul2.getEnd_id())){
						rul1.setEnd_id(rul2.getEnd_id());
						blLists.remove(j);
						j--;
						overlap=true;
					} else if(!validator.checkNoOverlap(rul2.getStart_id(),enumerator.getNextNumber(rul2.getEnd_id(),rul2),rul1.getStart_id(),rul1.getEnd_id())){
								// In this branch rul2 comes right before rul1, so rul2 is extended
								// and both stay in the list. rul1 is re-queued, and a later pass
								// joins them.
								rul2.setEnd_id(rul1.getEnd_id());
								overlap=true;
							} 
				}
			}
			// A merged rule is moved to the end of the list so it is checked again.
			if(overlap){
				// After a merge rul1 goes to the back and i is stepped back, so it is compared
				// again against everything. The loop ends only when a full pass makes no merge.
				blLists.add(blLists.size(), rul1);
				blLists.remove(i);
				i--;
			}
		}
		
		// This will be populated with unique rules 
		int finalListSize = blLists.size();
		for(int i=0;i<finalListSize;i++){
			rul1=(Rule)blLists.get(i);
			Object[] argsListForMessage = {rul1.getStart_id(),rul1.getEnd_id()};
			if(logger.isDebugEnabled()){logger.debug(RFIDICMessages.getMessage(21396035,argsListForMessage).getIdAndMessage());}//21396035
			// Keys are the varyLength form of the start, so the TreeMap orders the blacklists by
			// start the same way the comparisons do.
			blMap.put(validator.varyLength(rul1.getStart_id()),rul1);
		}

		return blMap;	}



	/**
	 * This method returns all rules with overlapping range with this rule. This method will be called when this is blacklisted rule
	 * @param blRule This is the black listed rule
	 * @param validator 
	 * @return
	 * @throws DatabaseException 
	 * @throws ImplementationException 
	 */
	private String getAllMatchingRules(Rule blRule, IRulesValidator validator) throws DatabaseException, ImplementationException {
		RFIDICDataSource ds = DatasourceFactory.getConnection();
		isDB2 = ds.getDatasouceFactory().isDB2();
		isIfx = ds.getDatasouceFactory().isInformix();
		boolean moreRows = true;
		List idList = new ArrayList();
		List recordList;
		List rulesList = new ArrayList();
		String sql = "";
		while(moreRows) {
			sql = getOptimizedQuery(blRule.getEncoding_type(),idList);
			recordList = (List) ds.runQuery(sql, new ArrayListHandler());
			
			if(recordList != null && recordList.size() > 0){				
				Iterator recIterator = recordList.iterator();
				while(recIterator.hasNext()){
					Object[] col = (Object[]) recIterator.next();
					Rule rule = new Rule();					
					rule.setRule_id(DBUtil.toInt(col[0]));
					rule.setRule_name(col[1].toString());
					rule.setStart_id(col[2].toString());
					rule.setEnd_id(col[3].toString());
					rule.setIdtype(DBUtil.toInt(col[4]));
					rulesList.add(rule);
					// Each fetched id is excluded from the next query by a NOT IN list, so the
					// list and the query text grow with every batch.
					idList.add(col[0]);
				}	
				// A batch shorter than batchSize can only be the last page. A batch of exactly
				// batchSize rows always costs one more query, which comes back empty.
				if(recordList.size() < batchSize ) { // we have reached the end and checked for all possible rules
					moreRows = false;
				}
			} else {
				moreRows = false;
			}		
		}		
		List overLapList = validator.getOverlappingRules(blRule, rulesList);
		StringBuffer strBuffer = new StringBuffer();		
		// When nothing overlaps, an empty string comes back and the caller's query keeps only the
		// join condition. The IDSpaces of every rule are then examined.
		if((overLapList != null) && (!overLapList.isEmpty())){
			strBuffer.append(" AND RUL.RULE_NAME IN ( ");
			String rulName;
			Iterator iter = overLapList.iterator();
			while(iter.hasNext()){
				rulName = iter.next().toString();
				int loc = rulName.indexOf("(");
				// Quotes in the name are doubled so the SQL literal stays intact
				strBuffer.append("'"+rulName.substring(0,loc).replace("'", "''")+"', ");				
			}
			// This removes the trailing comma left after the last quoted name, so "'A', 'B', "
			// becomes "'A', 'B' " before the closing bracket.
			strBuffer.deleteCharAt(strBuffer.lastIndexOf(","));
			strBuffer.append(") ");
		}
		
		return strBuffer.toString();
	}



	/**
	 * This method returns an optimized query to get all the overlapping rules.
	 * @param encodingType type of encoding
	 * @param idList list of the previous set of ids
	 * @return returns a query
	 */
	private String getOptimizedQuery(String encodingType, List idList) {
		StringBuffer strBuff = new StringBuffer();	
		StringBuffer notInClause = new StringBuffer();			
		String familyEncTypes = getEquivalentEncodings(encodingType);
		notInClause.append("");
		if(!idList.isEmpty()){
			notInClause.append( " AND RUL.RULE_ID NOT IN ( ");
			Iterator iter = idList.iterator();
			while(iter.hasNext()){
				notInClause.append(iter.next());
				notInClause.append(", ");				
			}
			// This removes the trailing ", " so "1, 2, " becomes "1, 2 " before the closing
			// bracket.
			notInClause.deleteCharAt(notInClause.lastIndexOf(", "));
			notInClause.append(") ");
		}
		strBuff.append("SELECT RUL.RULE_ID, RUL.RULE_NAME, RUL.START_RANGE, RUL.END_RANGE, RUL.ID_TYPE FROM SERIALID.SID_RULE RUL WHERE");
		strBuff.append(familyEncTypes);
		strBuff.append(notInClause);
		strBuff.append(" AND RUL.RULE_TYPE IN (0,2)");
		// Ordering keeps the batches (see getFinalQuery) in RULE_ID order.
		strBuff.append(" ORDER BY RUL.RULE_ID");
		return getFinalQuery(strBuff.toString());
	}



	/**
	 * This method returns the final query
	 * @param sql A query
	 * @return the final query
	 */
	private String getFinalQuery(String sql) {
		StringBuffer strBuff = new StringBuffer();
		strBuff.append(sql);
		if(isDB2){
			strBuff.append(" FETCH FIRST "+batchSize+" ROWS ONLY ");
		} else if(isIfx){
			//Replaces the leading "SELECT" with "SELECT FIRST n"
			strBuff.replace(0, 6, "SELECT FIRST "+ batchSize);
		} else{
			// On other databases the row limit goes on an outer query, so ROWNUM is applied after
			// the inner ORDER BY.
			strBuff.insert(0,"SELECT * FROM ( ");
			strBuff.append(" ) WHERE ROWNUM<="+batchSize +" ");			
		}
		return strBuff.toString();

	}



	/**
	 * This method returns a condition on all the encodings of the same family which are equivalent to the given encoding
	 * @param encodingType
	 * @return the SQL condition, or an empty string if no equivalent encodings are found
	 */
	private String getEquivalentEncodings(String encodingType) {
		String sql = "";
		StringBuffer strBuffer = new StringBuffer();
	    String[] equivalentEncodingTypes= null;
		try {	   
		    equivalentEncodingTypes = TagFamilyFactory.getInstance().getTagFamily(encodingType).getEquivalentEncoding(encodingType);
		}catch(Exception ex) {
		}	
	    
	  	if(equivalentEncodingTypes!= null) {
	  		
	  	    for(int i = 0; i<equivalentEncodingTypes.length; i++) {
	  		strBuffer.append("'");
	  		strBuffer.append(equivalentEncodingTypes[i]);
	  		strBuffer.append("',");
	  	    }	
	    // This drops the last comma, so encodings X and Y give " RUL.ENCODING_TYPE IN ('X','Y')".
	    sql = " RUL.ENCODING_TYPE IN (" +  strBuffer.substring(0, strBuffer.lastIndexOf(",")) + ")";
	    if(logger.isDebugEnabled()) logger.debug(sql);
	  	} else {
	  		
	  	    return sql;
	  	}
	    return sql;
	}
	
	/**This method is to update the IDSpaces if the Idspace does not have any consumed IDs. In this case the IDSpace is
	 * deleted if the black list range covers it from its start to its end, otherwise the IDSpace start or the IDSpace
	 * quantity is updated per blacklist range.
	 * 
	 * @param enumerator
	 * @param rule
	 * @param blacklistRule The blacklist rule item
	 * @param validator 
	 * @param idSpace_id
	 * @param idSpace_start
	 * @param quantity
	 * @throws OutOfBoundsException 
	 * @throws ImplementationException 
	 * @throws DatabaseException 
	 * @throws InvalidRangeException 
	 * @throws ParseException 
	 */
	private void updateUnusedIDSpace(IEnumerator enumerator, Rule rule,
			Rule blacklistRule, IRulesValidator validator, int idSpace_id, String idSpace_start, long quantity) throws OutOfBoundsException, DatabaseException, ImplementationException, InvalidRangeException, ParseException {
		String end_Id=enumerator.getNthNumber(idSpace_start,rule,quantity-1);
		String blStart= blacklistRule.getStart_id();
		String blEnd = blacklistRule.getEnd_id();
		if(logger.isDebugEnabled()){logger.debug(RFIDICMessages.getMessage(21396033,idSpace_start).getIdAndMessage());}//21396033
		boolean noOverlap = validator.checkNoOverlap(idSpace_start, end_Id, blStart, blEnd);		
		if(!noOverlap){//BL overlap with idspace range (all available).
			Collator comparator=RuleComparator.getRuleComparator().getComparator();
			// This uses the raw ids, where other paths compare varyLength forms.
			if(comparator.compare(blStart, idSpace_start)<=0){
				// The blacklist covers the head of the IDSpace, and what follows blEnd survives.
				// All of it is free, so quantity and available are set to the same value.
				if(comparator.compare(blEnd, end_Id)<0){
					//Update idspace with the next range from blEnd to end_id
					String newIdSpaceStart=enumerator.getNextNumber(blEnd,rule);
									
					if(logger.isDebugEnabled()){logger.debug(RFIDICMessages.getMessage(21396103,newIdSpaceStart).getIdAndMessage());}
				   		
					long newQuantity = enumerator.getRangeSize(newIdSpaceStart, end_Id, rule);
										
					Object[] argsListForMessage = {newIdSpaceStart, end_Id, new Long(newQuantity).toString()};
					if(logger.isDebugEnabled()){logger.debug(RFIDICMessages.getMessage(21396034,argsListForMessage).getIdAndMessage());}//21396034					
					IDSpaceMangerImpl.getIDSpaceManager().updateIDSpace(idSpace_id,newIdSpaceStart,newQuantity,newQuantity);
				} else {
					//Delete Idspace here - as this is completely blocked from the begining.						
					if(logger.isDebugEnabled()){logger.debug(RFIDICMessages.getMessage(21396036).getIdAndMessage());}//21396036
					// The blacklist covers the whole IDSpace from start to end, so nothing usable
					// remains.
					IDSpaceMangerImpl.getIDSpaceManager().deleteIDSpace(idSpace_id);
				} 
			}//blStart is after idSpace_start
			else {
				
				//Trim the IDSpace so it ends before blStart
				long newQuantity = enumerator.getRangeSize(idSpace_start, enumerator.getPrevNumber(blStart,rule), rule);
								
				if(logger.isDebugEnabled()){logger.debug(RFIDICMessages.getMessage(21396037,(new Long(newQuantity).toString())).getIdAndMessage());}
				IDSpaceMangerImpl.getIDSpaceManager().updateIDSpace(idSpace_id,null,newQuantity,newQuantity);
					
				
			}	
		}
	}



	private List returnValidOverlapBlackLists(Rule rule, List blList) throws ImplementationException {
		if(blList == null || blList.isEmpty()){
			return null;
		}
		Iterator iter = blList.iterator();
		Rule blRule;
		List blListNew = new ArrayList();
		while(iter.hasNext()){
			blRule = (Rule)iter.next();
			try {
				blRule = RuleUtil.getEquivalentBLRule(rule,blRule);
				// Blacklists with no equivalent start in this rule's encoding are dropped. An
				// empty input returns null instead of an empty list.
				if(blRule.getStart_id()!=null && !blRule.getStart_id().equals("")){
					blListNew.add(blRule);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				IMessage message = RFIDICMessages.getMessage(46008);
				logger.error(message.getIdAndMessage());
				throw new ImplementationException(message.getIdAndMessage(),message.getDescription(),message.getSuggestion());	
			}
		}		
		return blListNew;
	}


}
