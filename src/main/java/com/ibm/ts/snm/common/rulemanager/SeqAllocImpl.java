package com.ibm.ts.snm.common.rulemanager;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.db.ParametrizedQuery;
import com.ibm.rfidic.utils.db.PreparedStmtFactory;
import com.ibm.rfidic.utils.db.RFIDICDataSource;
import com.ibm.rfidic.utils.logger.Logger;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.jaxrpc.exception.EncodingTypeNotSupportedException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.InvalidRangeException;
import com.ibm.ts.snm.common.jaxrpc.exception.OutOfBoundsException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleValidationException;
import com.ibm.ts.snm.common.managers.IAllocationType;
import com.ibm.ts.snm.common.managers.IEnumerator;
import com.ibm.ts.snm.common.managers.IRulesValidator;
import com.ibm.ts.snm.common.managers.TagFamilyFactory;
import com.ibm.ts.snm.common.model.IDSpaceMangerImpl;
import com.ibm.ts.snm.common.model.ResourceManager;
import com.ibm.ts.snm.common.numbermanager.Block;
import com.ibm.ts.snm.common.utils.DBUtil;
import com.ibm.ts.snm.common.utils.RuleUtil;

import java.text.Collator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.dbutils.handlers.ArrayListHandler;

/**
 *
 * This class implements the Sequential allocation type
 *
 */

public class SeqAllocImpl extends AbstractAllocationTypeImpl {

	/**
	 * Instances come only from getBlackListImpl.
	 */
	private SeqAllocImpl() {
	}

	private static final Logger logger = Logger.getLogger(SeqAllocImpl.class);
	private static SeqAllocImpl seqBlImpl = null;

	/**
	 * Static method to create a singleton object of this class
	 */
	public static IAllocationType getBlackListImpl() {
		// The lazy check is not synchronized, so two threads calling this together can each create
		// an instance; the class holds no per-call state.
		if (seqBlImpl == null)
			seqBlImpl = new SeqAllocImpl();
		return seqBlImpl;
	}

	/**
	 * Once the numbers from the id space is consumed, update the id-space and
	 * inventory table
	 * 
	 * @param enumerator
	 *            split enumerator
	 * @param rule
	 *            rule of the idspace
	 * @param equivBlRule
	 *            equivalent blacklist rule
	 * @param validator
	 *            split validator
	 * @param idSpace_id
	 *            idspace Id of the idspace
	 * @param idSpace_start
	 *            start id of the idspace
	 * @param quantity
	 *            quantity of the idspace
	 * @param available
	 *            available quantity of the idspace
	 */
	@Override
	public void checkNumberConsumed(IEnumerator enumerator, Rule rule,
			Rule equivBlRule, IRulesValidator validator, int idSpace_id,
			String idSpace_start, long quantity, long available)
			throws OutOfBoundsException, DatabaseException,
			ImplementationException, InvalidRangeException, ParseException,
			RuleValidationException {

		// Both sides of the blacklist range come from the equivalent rule; the consumed range is
		// checked against them before any table is touched.
		String blStart = equivBlRule.getStart_id();
		String blEnd = equivBlRule.getEnd_id();
		// this is the end id of the consumed numbers from the start
		String end_Id = enumerator.getNthNumber(idSpace_start, rule, quantity
				- available - 1);

		if (logger.isDebugEnabled())
			logger.debug(RFIDICMessages.getMessage(21396087, idSpace_start)
					.getIdAndMessage());

		// Filled by pullAllAvailableBlocks with every number of every listed inventory block,
		// overlapping or not, and read by the request loop below.
		Set ids = new HashSet();
		// Check if blItem overlaps with the consumed range itself
		if (!validator.checkNoOverlap(idSpace_start, end_Id, blStart, blEnd)) {
			// block list checking, use the "validator" to check overlap
			// against parsed numbers

			// Stores the numbers that needs to be quarantined so that a message
			// could be
			// constructed and error could be thrown
			List consumedIds = null;
			boolean exceptionFlag = false;

			/**
			 * First step is to fetch the blocks from the inventory block that
			 * is not used. If they overlap, then the entire range needs to be
			 * quarantined
			 */

			List blks = pullAllAvailableBlocks(enumerator, rule, equivBlRule,
					validator, idSpace_id, idSpace_start, ids);

			// Requests in state 1 or 0 are read; the states are appended as literals while the
			// page id is bound as the one parameter.
			StringBuffer strBuf = new StringBuffer();
			strBuf
					.append("SELECT REQUEST.REQUEST_ID, REQUEST.LOWER_INDEX, REQUEST.UPPER_INDEX, REQUEST.STATE");
			strBuf
					.append(" FROM SERIALID.REQUEST REQUEST WHERE REQUEST.PAGE_ID = ? AND REQUEST.STATE IN (");
			strBuf.append(1);
			strBuf.append(",");
			strBuf.append(0);
			strBuf.append(")");

			String sql = new String(strBuf);

			// obtain a connection from datasource
			RFIDICDataSource dataSource = DatasourceFactory.getConnection();
			// obtain prepared statement factory through the datasource
			// connection object
			PreparedStmtFactory psf = dataSource.getPreparedStmtFactory();
			Object[] param = { new Integer(idSpace_id) };

			// create prepared statement for the query
			ParametrizedQuery pstmt = psf.createPreparedStatement(sql);
			if (logger.isDebugEnabled())
				logger.debug(sql);
			List recordList = (List) pstmt.run(new ArrayListHandler(), param);
			if (logger.isDebugEnabled())
				logger.debug(RFIDICMessages.getMessage(21396082,
						new Integer(recordList.size()).toString())
						.getIdAndMessage());

			consumedIds = new ArrayList();
			// With no matching request rows the exception check is skipped entirely and the method
			// goes straight to splitting the overlapping blocks.
			if (recordList != null && recordList.size() > 0) {

				for (Iterator recIterator = recordList.iterator(); recIterator
						.hasNext();) {
					Object[] col = (Object[]) recIterator.next();

					long start_index = DBUtil.toLong(col[1]);
					long end_index = DBUtil.toLong(col[2]);
					int state = DBUtil.toInt(col[3]);

					String start = enumerator
							.getNthNumber(idSpace_start, rule, start_index);
					String end = enumerator.getNthNumber(idSpace_start, rule,
							end_index);

					if (logger.isDebugEnabled()) {
						Object[] argsListForMessage = { start, end, blStart,
								blEnd };
						logger.debug(RFIDICMessages.getMessage(21396088,
								argsListForMessage).getIdAndMessage());
					}

					if (!validator.checkNoOverlap(start, end, blStart, blEnd)) {
						List overlapNumbers = RuleUtil.getOverLappingRange(
								equivBlRule, start, end, enumerator, validator);

						// rule is violated
						// all the numbers in the requests are quarantined when
						// it satisfies this state
						if (state == 0) {
							// A request in state 0 that overlaps the blacklist makes every
							// overlapping number count as consumed, whether or not it also sits in
							// an inventory block.
							exceptionFlag = true;
							consumedIds.addAll(overlapNumbers);
						} else {
							// check if each of the overlapping number got
							// returned from inventory block check
							for (int i = 0; i < overlapNumbers.size(); i++) {
								// Numbers already present in an inventory block are skipped; only
								// numbers that are in a request with state 1 and in no inventory
								// block of state 2, 1 or -1 count as consumed.
								if (!ids.contains(overlapNumbers.get(i))) {
									exceptionFlag = true;
									consumedIds.add(overlapNumbers.get(i));
								}
							}
						}
					}
				}
				// The exception is thrown before updateOverlappingBlocks runs, so no inventory
				// block is split or quarantined when any overlapping number was already handed
				// out.
				if (exceptionFlag) {
					IMessage message = RFIDICMessages.getMessage(46020,
							consumedIds);
					logger.error(message.getIdAndMessage());
					throw new ImplementationException(
							message.getIdAndMessage(), message.getDescription(),
							message.getSuggestion());
				}
			}
			// update the overlapping blocks in the inventory table
			updateOverlappingBlocks(enumerator, rule, equivBlRule,
					validator, blks, idSpace_id, idSpace_start);
			// update the idspace table
			if (RuleComparator.getRuleComparator().getComparator().compare(
					blEnd, end_Id) > 0) {
				// When the blacklist ends after the consumed end, the id space quantity is reset
				// to the size of the consumed range, for example start at index 0 and end_Id at
				// index 9 gives 10, with 0 available.
				long newQuantity = enumerator.getRangeSize(idSpace_start,
						end_Id, rule);
				IDSpaceMangerImpl.getIDSpaceManager().updateIDSpace(idSpace_id,
						null, newQuantity, 0L);
			}
		}
	}

	/**
	 * Splits one inventory block around the blacklist range. The part before the blacklist keeps
	 * the block id, the blacklisted part becomes a new block in state -1, and any part after the
	 * blacklist becomes a new block with the original state. All indices are zero based offsets
	 * from idSpaceStart, so each is getRangeSize minus 1.
	 */
	private void alterSequentialBestFitBlock(Rule rule, Rule blRule,
			IRulesValidator validator, IEnumerator enumerator, int idSpace_id,
			String idSpaceStart, Block blk) throws ParseException,
			InvalidRangeException, OutOfBoundsException, DatabaseException,
			EncodingTypeNotSupportedException, ImplementationException {
		String start = null;
		String end = null;

		Collator coll = RuleComparator.getRuleComparator().getComparator();
		Block block = new Block();

		long block_start_index = blk.getLowerLimit();
		long block_end_index = blk.getUpperLimit();
		long availableQty = blk.getAvailable();
		int block_state = blk.getState();

		String block_start = enumerator.getNthNumber(idSpaceStart, rule,
				block_start_index);
		String block_end = enumerator.getNthNumber(idSpaceStart, rule,
				block_end_index);

		Object[] argsListForMessage = { block_start, block_end };
		if (logger.isDebugEnabled())
			logger.debug(RFIDICMessages.getMessage(21396063, argsListForMessage)
					.getIdAndMessage());

		block.setBlockId(blk.getBlockId());
		block.setIdSpaceId(idSpace_id);
		block.setState(block_state);

		String blStart = blRule.getStart_id();
		String blEnd = blRule.getEnd_id();

		// check overlap and set the end range for the block
		// need to compare lexicographically ...
		// block.start lexic before blacklist.start
		if (coll.compare(validator.varyLength(block_start), validator
				.varyLength(blStart)) < 0) {
			// A block starting before the blacklist that also ends before it has no overlap, and
			// nothing is written.
			if (coll.compare(validator.varyLength(block_end), validator
					.varyLength(blStart)) >= 0) {
				start = block_start;
				end = enumerator.getPrevNumber(blStart, rule);

				// calculate the upper index
				long lower_index = enumerator.getRangeSize(idSpaceStart, start,
						rule) - 1;
				long upper_index = enumerator
						.getRangeSize(idSpaceStart, end, rule) - 1;
				long old_upper_index = enumerator.getRangeSize(idSpaceStart,
						block_end, rule) - 1;

				block.setLowerLimit(lower_index);
				block.setUpperLimit(upper_index);
				// The available count drops by the number of indices cut off the top; for example
				// a block 0 to 19 with 15 available, trimmed to end at 9, keeps 15 - 10 = 5. This
				// assumes the cut numbers were all still available.
				block.setAvailable(availableQty
						- (old_upper_index - upper_index));

				if (logger.isDebugEnabled()) {
					logger
							.debug(RFIDICMessages.getMessage(21396014, end)
									.getIdAndMessage());
					logger.debug(RFIDICMessages.getMessage(
							21396056,
							new Long(availableQty
									- (old_upper_index - upper_index))
									.toString()).getIdAndMessage());
					logger.debug(RFIDICMessages.getMessage(21396089,
							new Long(upper_index).toString()).getIdAndMessage());
				}
				// update the existing block
				TagFamilyFactory.getInstance().getTagFamily(
						rule.getEncoding_type()).getNumberManager(
						rule.getEncoding_type(), false).getBlockManager(
						ResourceManager.SERIAL_BEST_FIT_BLOCK_TYPE).updateBlock(block);

				// create the block spanning the numbers from
				// Blacklist.start... overlap blacklist.end
				Block blNumbersBlk = new Block();
				long bl_lower_index = enumerator.getRangeSize(idSpaceStart,
						blStart, rule) - 1;
				// Stays at the old block end unless the block runs past the blacklist, in which
				// case it is moved to the blacklist end below.
				long bl_upper_index = block_end_index; // The default .. if the
														// block end is within
														// the blacklist
														// itself

				// If the block end is after the blacklist range then split it in two
				if (coll.compare(validator.varyLength(blEnd), validator
						.varyLength(block_end)) < 0) {
					Block tempBlock = new Block();

					start = enumerator.getNextNumber(blEnd, rule);
					// end=block.end
					end = block_end;

					// CALCULATE THE LOWER INDEX AND THE UPPER INDEX
					lower_index = enumerator.getRangeSize(idSpaceStart, start,
							rule) - 1;
					upper_index = enumerator
							.getRangeSize(idSpaceStart, end, rule) - 1;
				
					// Modify the generated blacklisted block upper index here..
					bl_upper_index = enumerator.getRangeSize(idSpaceStart,
							blEnd, rule) - 1;
					// set the available quantity
					availableQty = upper_index - lower_index + 1;

					tempBlock.setLowerLimit(lower_index);
					tempBlock.setUpperLimit(upper_index);
					tempBlock.setAvailable(availableQty);
					tempBlock.setIdSpaceId(idSpace_id);
					tempBlock.setState(block_state);

					TagFamilyFactory.getInstance().getTagFamily(
							rule.getEncoding_type()).getNumberManager(
							rule.getEncoding_type(), false).getBlockManager(
							ResourceManager.SERIAL_BEST_FIT_BLOCK_TYPE).createBlock(rule, tempBlock);
				}

				// The quarantined block counts every number in it as available, for example
				// indices 10 to 29 give 20.
				availableQty = bl_upper_index - bl_lower_index + 1;

				blNumbersBlk.setLowerLimit(bl_lower_index);
				blNumbersBlk.setUpperLimit(bl_upper_index);
				blNumbersBlk.setAvailable(availableQty);
				blNumbersBlk.setIdSpaceId(idSpace_id);
				blNumbersBlk.setState(-1);
				// create a block
				TagFamilyFactory.getInstance().getTagFamily(
						rule.getEncoding_type()).getNumberManager(
						rule.getEncoding_type(), false).getBlockManager(
						ResourceManager.SERIAL_BEST_FIT_BLOCK_TYPE).createBlock(rule, blNumbersBlk);
			}
		} else {
			// Reached when the block starts at or after the blacklist start; only the tail past
			// the blacklist end stays usable, and it keeps the existing block id.
			if (coll.compare(validator.varyLength(blEnd), validator
					.varyLength(block_end)) < 0) {
				start = enumerator.getNextNumber(blEnd, rule);
				// end=block.end
				end = block_end;

				// create the block spanning the numbers from block.start...
				// overlap blacklist.end
				Block blNumbersBlk = new Block();
				// The quarantined part starts at the old block start, since that start lies inside
				// the blacklist.
				long bl_lower_index = block_start_index;
				long bl_upper_index = enumerator.getRangeSize(idSpaceStart,
						blEnd, rule) - 1;

				// CALCULATE THE LOWER INDEX AND THE UPPER INDEX
				long lower_index = enumerator.getRangeSize(idSpaceStart, start,
						rule) - 1;
				long upper_index = enumerator
						.getRangeSize(idSpaceStart, end, rule) - 1;
				block.setLowerLimit(lower_index);
				block.setUpperLimit(upper_index);
				block.setAvailable(upper_index - lower_index + 1);
				if (logger.isDebugEnabled()) {
					logger
							.debug(RFIDICMessages.getMessage(21396013, start)
									.getIdAndMessage());
					logger.debug(RFIDICMessages.getMessage(21396014, end)
							.getIdAndMessage());

					logger.debug(RFIDICMessages.getMessage(
							21396056,
							new Long(upper_index - lower_index + 1).toString())
							.getIdAndMessage());
					logger.debug(RFIDICMessages.getMessage(21396057,
							new Long(lower_index).toString()).getIdAndMessage());
					logger.debug(RFIDICMessages.getMessage(21396089,
							new Long(upper_index).toString()).getIdAndMessage());
				}
				// update the existing block
				TagFamilyFactory.getInstance().getTagFamily(
						rule.getEncoding_type()).getNumberManager(
						rule.getEncoding_type(), false).getBlockManager(
						ResourceManager.SERIAL_BEST_FIT_BLOCK_TYPE).updateBlock(block);

				availableQty = bl_upper_index - bl_lower_index + 1;

				blNumbersBlk.setLowerLimit(bl_lower_index);
				blNumbersBlk.setUpperLimit(bl_upper_index);
				blNumbersBlk.setAvailable(availableQty);
				blNumbersBlk.setIdSpaceId(idSpace_id);
				blNumbersBlk.setState(-1);
				// create a block
				TagFamilyFactory.getInstance().getTagFamily(
						rule.getEncoding_type()).getNumberManager(
						rule.getEncoding_type(), false).getBlockManager(
						ResourceManager.SERIAL_BEST_FIT_BLOCK_TYPE).createBlock(rule, blNumbersBlk);
			} else {

				if (logger.isDebugEnabled())
					logger.debug(RFIDICMessages.getMessage(21396090)
							.getIdAndMessage());

				// the whole block lies within the blacklist range
				block.setLowerLimit(block_start_index);
				block.setUpperLimit(block_end_index);
				block.setAvailable(availableQty);
				block.setState(-1);
				TagFamilyFactory.getInstance().getTagFamily(
						rule.getEncoding_type()).getNumberManager(
						rule.getEncoding_type(), false).getBlockManager(
						ResourceManager.SERIAL_BEST_FIT_BLOCK_TYPE).updateBlock(block);
			}
		}
	}

	/**
	 * List the blocks of the idspace from the inventory table that overlap
	 * the blacklist rule, and collect all the numbers of the listed blocks
	 * into ids
	 */
	private List pullAllAvailableBlocks(IEnumerator enumerator, Rule rule,
			Rule blacklistRule, IRulesValidator validator, int idSpace_id,
			String idSpace_start, Set ids) throws DatabaseException,
			OutOfBoundsException, InvalidRangeException, ParseException,
			ImplementationException {
		String blStart = blacklistRule.getStart_id();
		String blEnd = blacklistRule.getEnd_id();
		List blks = new ArrayList();

		// States 2, 1 and -1 are bound as parameters, so blocks already quarantined are listed and
		// their numbers go into ids, but updateOverlappingBlocks skips them.
		String sql = "SELECT BLOCK.BLOCK_ID, BLOCK.LOWER_INDEX, BLOCK.UPPER_INDEX, BLOCK.AVAILABLE, BLOCK.STATE FROM SERIALID.SERIALID_INVENTORY BLOCK WHERE BLOCK.IDSPACE_ID = ?  AND BLOCK.STATE IN (?,?,?)";

		RFIDICDataSource dataSource = DatasourceFactory.getConnection();
		// obtain prepared statement factory through the datasource connection
		// object
		PreparedStmtFactory psf = dataSource.getPreparedStmtFactory();
		ParametrizedQuery pstmt = psf.createPreparedStatement(sql);
		if (logger.isDebugEnabled())
			logger.debug(sql);

		// set the idspace key and the block states as parameters in the query
		// and run the query using dbutils API
		Object[] params = { new Integer(idSpace_id),
				new Integer(2),
				new Integer(1),
				new Integer(-1) };

		List recordList = (List) pstmt.run(new ArrayListHandler(), params);
		if (logger.isDebugEnabled())
			logger.debug(RFIDICMessages.getMessage(21396082,
					new Integer(recordList.size()).toString())
					.getIdAndMessage());

		if (recordList != null && recordList.size() > 0) {
			Iterator recIterator = recordList.iterator();

			while (recIterator.hasNext()) {
				Object[] col = (Object[]) recIterator.next();

				long block_id = DBUtil.toLong(col[0]);
				long block_start_index = DBUtil.toLong(col[1]);
				long block_end_index = DBUtil.toLong(col[2]);
				long availableQty = DBUtil.toLong(col[3]);
				int block_state = DBUtil.toInt(col[4]);

				String block_start = enumerator.getNthNumber(idSpace_start,
						rule, block_start_index);
				String block_end = enumerator.getNthNumber(idSpace_start, rule,
						block_end_index);

				Object[] argsListForMessage = { block_start, block_end };
				if (logger.isDebugEnabled())
					logger.debug(RFIDICMessages.getMessage(21396063,
							argsListForMessage).getIdAndMessage());

				// Only overlapping blocks are returned for splitting, yet the numbers of every
				// block are added to ids below.
				if (!validator.checkNoOverlap(block_start, block_end, blStart,
						blEnd)) {
					Block tempBlock = new Block();
					tempBlock.setBlockId(block_id);
					tempBlock.setLowerLimit(block_start_index);
					tempBlock.setUpperLimit(block_end_index);
					tempBlock.setAvailable(availableQty);
					tempBlock.setState(block_state);
					tempBlock.setIdSpaceId(idSpace_id);
					blks.add(tempBlock);
				}
				// Add all the numbers from the start_index to the end_index
				String[] numbers = enumerator.getNumbers(idSpace_start, rule,
						block_start_index, block_end_index);
				ids.addAll(Arrays.asList(numbers));
			}
			return blks;
		}
		return blks;
	}

	/**
	 * Split each overlapping block that is not yet quarantined so that the
	 * blacklisted numbers end up in a quarantined block
	 */
	private void updateOverlappingBlocks(IEnumerator enumerator, Rule rule,
			Rule blacklistRule, IRulesValidator validator, List blks,
			int idSpace_id, String idSpace_start) throws DatabaseException,
			OutOfBoundsException, InvalidRangeException, ParseException,
			ImplementationException {

		if (logger.isDebugEnabled())
			logger.debug(RFIDICMessages.getMessage(21396082,
					new Integer(blks.size()).toString()).getIdAndMessage());

		if (blks != null && blks.size() > 0) {
			Iterator recIterator = blks.iterator();

			while (recIterator.hasNext()) {
				Block blk = (Block) recIterator.next();
				// Blocks already in state -1 are left alone so a quarantined range is never split
				// again.
				if (-1 != blk.getState())
					alterSequentialBestFitBlock(rule, blacklistRule, validator,
							enumerator, idSpace_id, idSpace_start, blk);
			}
		}
	}
}
