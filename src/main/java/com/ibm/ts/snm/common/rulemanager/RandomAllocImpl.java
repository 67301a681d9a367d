/*
 * Checks a blacklist range of serial IDs against the randomly ordered ID blocks of one ID space
 * and takes the blacklisted IDs out of circulation. checkNumberConsumed walks every top-level
 * parent block that overlaps the blacklist. For each one, processParentBlock swaps blacklisted IDs
 * found in the parent's unconsumed part of its shuffled blob to the front of that part, and
 * processChildBlocks does the same for the available part of each child block. IDs found nowhere,
 * and not already in a blacklist block, end the check with a RuleValidationException. Each change
 * is recorded as a ParentUpdater or ChildUpdater in the static lists and written only after all
 * parents are walked, by updateParents and updateChildren. The shared lists are cleared only by
 * getBlackListImpl, so each check should start with that call.
 */
package com.ibm.ts.snm.common.rulemanager;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.db.DBConstants;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.db.ParametrizedQuery;
import com.ibm.rfidic.utils.db.PreparedStmtFactory;
import com.ibm.rfidic.utils.db.RFIDICDataSource;
import com.ibm.rfidic.utils.logger.Logger;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.enumerator.ChildUpdater;
import com.ibm.ts.snm.common.enumerator.ParentUpdater;
import com.ibm.ts.snm.common.enumerator.RangeChecker;
import com.ibm.ts.snm.common.enumerator.SIDEnumerator;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.InvalidRangeException;
import com.ibm.ts.snm.common.jaxrpc.exception.OutOfBoundsException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleValidationException;
import com.ibm.ts.snm.common.managers.IAllocationType;
import com.ibm.ts.snm.common.managers.IEnumerator;
import com.ibm.ts.snm.common.managers.IRulesValidator;
import com.ibm.ts.snm.common.model.IDSpaceMangerImpl;
import com.ibm.ts.snm.common.model.Random_Store;
import com.ibm.ts.snm.common.numbermanager.Block;
import com.ibm.ts.snm.common.utils.DBUtil;

import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.dbutils.handlers.ArrayListHandler;

/**
 * Single allocation-type instance for random allocation; outside this class it is reached only
 * through getBlackListImpl, because the constructor is private.
 */
public class RandomAllocImpl extends AbstractAllocationTypeImpl {

	private static final Logger logger = Logger.getLogger(RandomAllocImpl.class);

	/**
	 * Parent updaters whose blob or available count changed during the current check.
	 * processParentBlock or processChildBlocks creates the list on first use, updateParents writes
	 * it, and getBlackListImpl resets it to null. Being static, it is shared by every caller of
	 * the singleton.
	 */
	private static List parentUpdates = null;

	/**
	 * Child updaters collected by processChildBlocks for the current check. updateChildren writes
	 * them, and getBlackListImpl resets the list to null.
	 */
	private static List childUpdates = null;
	/**
	 * AVAILABLE value that marks a blacklist row in SERIALID_INVENTORY. The three blacklist
	 * inserts write it and getBlackListedBlocks matches it, while the AVAILABLE>=0 filter in
	 * getParentBlocks keeps these rows out of the parent list.
	 */
	public static long BLACKLIST_AVAILABLE = -1;

	/**
	 * Lazily created by the first getBlackListImpl call and returned by every later one.
	 */
	private static RandomAllocImpl randBlImpl = null;

	private RandomAllocImpl() {

	}

	/**
	 * The first call creates the instance, when both lists are still null. Later calls return the
	 * same instance and drop the lists left by the previous check, so that check's updaters are
	 * not written again by the next checkNumberConsumed.
	 */
	public static IAllocationType getBlackListImpl() {
		if (randBlImpl == null) {

			randBlImpl = new RandomAllocImpl();
		} else {
			parentUpdates = null;
			childUpdates = null;

		}
		return randBlImpl;

	}

	@Override
	public void checkNumberConsumed(IEnumerator enumerator, Rule rule, Rule blRule, IRulesValidator validator,
			int idSpace_id, String idSpace_Start, long quantity, long available) throws OutOfBoundsException,
			DatabaseException, ImplementationException, InvalidRangeException, ParseException, RuleValidationException {

		// getParentBlocks returns null when the ID space has no top-level rows, and then the
		// method ends without any change.
		Block[] parentblocks = getParentBlocks(idSpace_id);
		IEnumerator myEnumerator = SIDEnumerator.getEnumerator(rule);
		Block myParentBlock = null;
		if (parentblocks != null) {

			printArr(parentblocks);
			// Narrow the range to fit within the rule's range.

			RangeChecker rc = new RangeChecker();
			// The result is read as a single start-to-end pair, and only its first key is used. A
			// null result ends the method without any change.
			HashMap narrowed_range = rc.narrowRange(blRule.getStart_id(), blRule.getEnd_id(), blRule, rule);
			if (narrowed_range != null) {
				Iterator myiterator = narrowed_range.keySet().iterator();
				String blStart = (String) myiterator.next();
				String blEnd = (String) narrowed_range.get(blStart);
				Object[] argsListForMessage = { blStart, blEnd };
				if (logger.isDebugEnabled()) {
					logger.debug(RFIDICMessages.getMessage(21396039, argsListForMessage).getIdAndMessage());
				}

				for (int i = 0; i < parentblocks.length; i++) {
					// Collects the blacklisted IDs of this parent that were not found in any
					// unconsumed slot; a fresh set is used for each parent.
					Set ResidualSet = new HashSet();
					// Convert the parent range from number to string using the
					// enumerator.
					// Check if there is any intersection with the blacklisted
					// range.

					String blockStart = myEnumerator.getNthNumber(idSpace_Start, rule, parentblocks[i].getLowerLimit());
					String blockEnd = myEnumerator.getNthNumber(idSpace_Start, rule, parentblocks[i].getUpperLimit());
					// Overlap of this parent's ID range with the narrowed blacklist. A null result
					// means they don't meet, and only a debug message is written for this parent.
					HashMap intersected_blackrange = rc.getRangeOverlapSequential(blockStart, blockEnd, blStart, blEnd, rule);

					ParentUpdater myParentUpdater = null;
					if (intersected_blackrange != null) {
						// Nothing left in this parent: its part of the blacklisted
						// range has to be found in the child blocks.

						if (parentblocks[i].getAvailable() == 0) {
							// The updater carries the parent's blob, first ID string and lookup
							// for processChildBlocks. It starts as not needing update and is
							// queued only if a child swap later changes the blob.
							myParentUpdater = new ParentUpdater();
							myParentUpdater.setBlock_id(parentblocks[i].getBlockId());
							myParentUpdater.setBlob(getBlob(parentblocks[i].getBlockId()));
							myParentUpdater.setBlockStartString(myEnumerator.getNthNumber(idSpace_Start, rule,
									parentblocks[i].getLowerLimit()));
							myParentUpdater.setIdSpaceid(idSpace_id);
							myParentUpdater.setRequiresUpdate(false);

							// create lookup for this parent
							myParentUpdater.setLookupValuevsIndex(createLookup(myParentUpdater.getBlockStartString(),

							myParentUpdater.getBlob(), parentblocks[i].getLowerLimit(),
									parentblocks[i].getUpperLimit(), rule));
							// The parent has nothing left, so every ID of the blacklist range within
							// this parent must be looked up in the child blocks.
							String overlapStart = (String) intersected_blackrange.keySet().iterator().next();
							// ResidualSet is replaced here by the full overlap. In the other
							// branch the same set object is filled by processParentBlock, which is
							// why it is passed in as an argument.
							ResidualSet = rc.createSet(overlapStart, (String) intersected_blackrange.get(overlapStart), rule);

						} else {
							// Fills ResidualSet with the blacklisted IDs of the overlap that were
							// not among the parent's unconsumed slots; those slots it swaps
							// itself.
							myParentUpdater = processParentBlock(parentblocks[i], rule, blStart, blEnd, idSpace_Start,
									idSpace_id, ResidualSet);

						}
						if (ResidualSet.size() > 0) {
							processChildBlocks(myParentUpdater, ResidualSet, rule);
							if (ResidualSet.size() > 0) {
								// IDs still left were in no child's available part. Any of them
								// already covered by an existing blacklist block under this parent
								// are accepted and removed from the set below.
								Block[] blacklistedBlocks = getBlackListedBlocks(myParentUpdater.getBlock_id());
								if (blacklistedBlocks != null) {
									Set existing_blackSet = new HashSet();
									for (int m = 0; m < blacklistedBlocks.length; m++) {
										// Expands each existing blacklist block, read as blob
										// positions lower to upper of this parent, into ID strings
										// and pools them.
										existing_blackSet.addAll(rc.createSet(myParentUpdater.getBlob(),
												myParentUpdater.getBlockStartString(),
												blacklistedBlocks[m].getLowerLimit(),
												blacklistedBlocks[m].getUpperLimit(), rule));

									}
									if (logger.isDebugEnabled()) {
										logger.debug(RFIDICMessages.getMessage(21396041).getIdAndMessage());
									}
									printSet(existing_blackSet);
									// Contract residual set by the
									// existing set
									rc.getResidualSet(existing_blackSet, ResidualSet);

								}
								// What remains was found neither unconsumed nor already
								// blacklisted, and the exception lists it, e.g. "(9 10 )". It is
								// thrown inside the loop before updateParents and updateChildren
								// run, so no row collected in this call is written.
								if (ResidualSet.size() > 0) {
									if (logger.isDebugEnabled()) {
										logger.debug(RFIDICMessages.getMessage(21396042).getIdAndMessage());
									}
									printSet(ResidualSet);
									String invalidIds = getStringsfromSet(ResidualSet);
									if (logger.isDebugEnabled()) {
										logger.debug(RFIDICMessages.getMessage(21396043, invalidIds).getIdAndMessage());
									}
									IMessage message = RFIDICMessages.getMessage(46045, invalidIds);
									throw new RuleValidationException(message.getIdAndMessage(), message
											.getDescription(), message.getSuggestion());
								}
							}
						}
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug(RFIDICMessages.getMessage(21396040).getIdAndMessage());
						}
					}
				}
				// Rows are written only after every overlapping parent passed. Parents go first,
				// and each updateParent also stores the swapped blob.
				updateParents(parentUpdates);
				updateChildren(childUpdates);
				// The parent with the highest upper limit; parentblocks is non-null at this point.
				myParentBlock = findLatestParentBlock(parentblocks);
				if (logger.isDebugEnabled()) {
					Object[] argsListForMessage1 = {
							 (new Integer(
							myParentBlock.getIdSpaceId())).toString(),
							(new Long(myParentBlock.getBlockId())).toString(),
							(new Long(myParentBlock.getLowerLimit())).toString(),
							(new Long(myParentBlock.getUpperLimit())).toString() };
					logger.debug(RFIDICMessages.getMessage(21396044, argsListForMessage1).getIdAndMessage());
				}
				String latestblockStart = myEnumerator.getNthNumber(idSpace_Start, rule, myParentBlock.getLowerLimit());
				String latestblockEnd = myEnumerator.getNthNumber(idSpace_Start, rule, myParentBlock.getUpperLimit());
				
				// Range checks with this Range for the blacklist given.
				HashMap blacklistandLatestBlockintersection = rc.getRangeOverlapSequential(latestblockStart,
						latestblockEnd, blStart, blEnd, blRule);
	

				// Compared with blRule rather than rule. A null result means the blacklist does
				// not reach the latest block, and the ID space is left as is.
				if (blacklistandLatestBlockintersection != null) {
					Iterator blacklistiterator = blacklistandLatestBlockintersection.keySet().iterator();
					String overlapStart = (String) blacklistiterator.next();
					String overlapEnd = (String) blacklistandLatestBlockintersection.get(overlapStart);
					if (logger.isDebugEnabled()) {

						Object[] argsListForMessage2 = { overlapStart, overlapEnd };
						logger.debug(RFIDICMessages.getMessage(21396045, argsListForMessage2).getIdAndMessage());
					}

					// Example: latest block IDs "1000".."1999" and blacklist "1500".."2500" give
					// the overlap "1500".."1999". That overlap ends at the block end but not at
					// the blacklist end, so the ID space is cut.
					if ((overlapEnd.equals(latestblockEnd)) && (!(overlapEnd.equals(blEnd)))) {
						// The blacklist runs past the end of the latest block:
						// the ID space is cut to end with that block and
						// nothing is left available.
						int idSpaceAvailable = 0;
						// The new quantity is the enumerator's size of the range from
						// idSpace_Start to the last ID of the latest block. It is passed with
						// availability 0.
						long newQuantity = myEnumerator.getRangeSize(idSpace_Start, latestblockEnd, rule);
						IDSpaceMangerImpl.getIDSpaceManager().updateIDSpace(idSpace_id, null, newQuantity,
								idSpaceAvailable);

					}

				}

			}
		}
	}

	private Block findFirstParentBlock(Block[] parentblocks) {
		long minstartId = -1;
		Block minstartIdBlock = null;
		for (int i = 0; i < parentblocks.length; i++) {
			long startId = parentblocks[i].getLowerLimit();
			if (startId < minstartId) {
				minstartId = startId;
				minstartIdBlock = parentblocks[i];
			}
		}
		return minstartIdBlock;
	} 

	/**
	 * Returns the block with the greatest upper limit, keeping the earlier block on ties. Starting
	 * from -1 means an empty array gives null. Example: limits 0-999 and 1000-1999 yield the
	 * second block.
	 */
	private Block findLatestParentBlock(Block[] parentblocks) {
		long maxendId = -1;
		Block maxendIdBlock = null;
		for (int i = 0; i < parentblocks.length; i++) {
			long endId = parentblocks[i].getUpperLimit();
			if (endId > maxendId) {
				maxendId = endId;
				maxendIdBlock = parentblocks[i];
			}
		}
		return maxendIdBlock;
	}

	/**
	 * Logs each element on its own debug line, then a blank line. The order is the set's own, so
	 * HashSets print in no fixed order.
	 */
	private void printSet(Set set) {
		Iterator iter = set.iterator();
		if (logger.isDebugEnabled()) {
			while (iter.hasNext()) {
				logger.debug(" " + iter.next());
			}
			logger.debug("\n");
		}
	}

	/**
	 * Joins the elements, each followed by a space, inside parentheses. {"8","9"} gives "(8 9 )"
	 * or "(9 8 )" depending on set order, and an empty set gives "()". Every element must be a
	 * String for the cast.
	 */
	private String getStringsfromSet(Set mySet) {
		StringBuffer result = new StringBuffer();
		Iterator iter = mySet.iterator();
		result.append("(");
		while (iter.hasNext()) {
			result.append((String) iter.next()).append(" ");
		}
		result.append(")");
		return result.toString();

	}

	/**
	 * Searches the available slots of each child of the parent, in block id order, for the
	 * residual IDs and removes every ID found from residualSet, which the caller reads afterwards.
	 * Child limits are used directly as positions in the parent updater's blob, and swaps change
	 * that shared blob. Returns as soon as residualSet is empty, leaving later children untouched.
	 */
	private void processChildBlocks(ParentUpdater myparentUpdater, Set residualSet, Rule rule)
			throws DatabaseException, OutOfBoundsException {
		if (logger.isDebugEnabled()) {
			logger.debug(RFIDICMessages.getMessage(21396075).getIdAndMessage());
		}
		Block[] childBlocks = getChildBlocks(myparentUpdater.getBlock_id());

		if (childBlocks != null) {
			printArr(childBlocks);
			for (int i = 0; i < childBlocks.length; i++) {
				ChildUpdater myChildUpdater = new ChildUpdater();
				RangeChecker rc = new RangeChecker();
				// IDs at blob positions lower to upper of this child, i.e. its not yet handed-out
				// IDs.
				Set availableSet = rc.createSet(myparentUpdater.getBlob(), myparentUpdater.getBlockStartString(),
						childBlocks[i].getLowerLimit(), childBlocks[i].getUpperLimit(), rule);
				if (logger.isDebugEnabled()) {
					logger.debug(RFIDICMessages.getMessage(21396046).getIdAndMessage());
				}
				printSet(availableSet);
				// The residual blacklisted IDs that sit in this child's available part.
				Set hitSet = rc.getOverlapRandom(availableSet, residualSet);
				if (logger.isDebugEnabled()) {
					logger.debug(RFIDICMessages.getMessage(21396047).getIdAndMessage());
				}
				printSet(hitSet);
				// Defaults for a child without hits: requiresUpdate false and blacklist indexes
				// -1, and such an updater is never added to childUpdates. The -1 is what
				// updateChild and deleteChildBlock test to skip the blacklist insert.
				myChildUpdater.setBlock_id(childBlocks[i].getBlockId());
				myChildUpdater.setNew_lower_index(childBlocks[i].getLowerLimit());
				myChildUpdater.setNewAvailable(childBlocks[i].getAvailable());
				myChildUpdater.setIdSpaceid(myparentUpdater.getIdSpaceid());
				myChildUpdater.setParent_id(childBlocks[i].getParentBlockId());
				myChildUpdater.setBlacklist_lower_index(-1);
				myChildUpdater.setBlacklist_upper_index(-1);
				myChildUpdater.setNew_lower_index(-1);
				if (logger.isDebugEnabled()) {
					logger.debug(RFIDICMessages.getMessage(21396048,
							(new Long(myChildUpdater.getNewAvailable())).toString()).getIdAndMessage());
					logger.debug(RFIDICMessages.getMessage(21396049,
							(new Long(myChildUpdater.getNew_lower_index())).toString()).getIdAndMessage());
				}
				myChildUpdater.setRequiresUpdate(false);
				myChildUpdater.setToDelete(false);
				if (hitSet != null && hitSet.size() != 0) {
					if (logger.isDebugEnabled()) {
						logger.debug(RFIDICMessages.getMessage(21396050, (new Integer(hitSet.size())).toString())
								.getIdAndMessage());
					}

					// Capture the indexes within the performance improved lookup
					// time and do the swapping.
					if (logger.isDebugEnabled())
						logger.debug(RFIDICMessages.getMessage(21396051).getIdAndMessage());
					printSet(hitSet);

					// Blob positions of the hits, in ascending order because the result is a
					// TreeSet.
					Set captured_indexes = captureIndexes(hitSet, myparentUpdater.getLookupValuevsIndex());
					if (logger.isDebugEnabled())
						logger.debug(RFIDICMessages.getMessage(21396052).getIdAndMessage());
					printSet(captured_indexes);
					// Example: child limits 20..29 with 3 hits give blacklist indexes 20..22, the
					// slots the swap fills with the blacklisted IDs.
					myChildUpdater.setBlacklist_lower_index(childBlocks[i].getLowerLimit());
					myChildUpdater
							.setBlacklist_upper_index(childBlocks[i].getLowerLimit() + captured_indexes.size() - 1);
					if (logger.isDebugEnabled()) {
						logger.debug(RFIDICMessages.getMessage(21396053,
								(new Long(myChildUpdater.getBlacklist_lower_index())).toString()).getIdAndMessage());
						logger.debug(RFIDICMessages.getMessage(21396054,
								(new Long(myChildUpdater.getBlacklist_upper_index())).toString()).getIdAndMessage());
					}

					// Hits at positions {22, 25, 27} are swapped into 20, 21 and 22, and 23 is
					// returned as the child's new first available position.
					long actual_start_index = perform_swapping(captured_indexes, myparentUpdater.getBlob(),
							childBlocks[i].getLowerLimit());
					if (logger.isDebugEnabled())
						logger.debug(RFIDICMessages.getMessage(21396055).getIdAndMessage());
					printArrayVals(myparentUpdater.getBlob());
					// The blob changed, so the parent must be written back to store it. The flag
					// keeps the parent from being queued once per child that has hits.
					if (!myparentUpdater.isRequiresUpdate()) {
						myparentUpdater.setRequiresUpdate(true);
						if (parentUpdates == null) {
							parentUpdates = new LinkedList();

						}
						parentUpdates.add(myparentUpdater);
					}
					// actual_start_index would be the new start_index for this
					// block

					myChildUpdater.setNew_lower_index(actual_start_index);

					// Example: upper limit 29 and new lower index 23 give 7 available. It reaches
					// 0 when every remaining slot was blacklisted; the child row is then deleted,
					// and its blacklist row is still inserted by deleteChildBlock.
					myChildUpdater.setNewAvailable(childBlocks[i].getUpperLimit() - actual_start_index + 1);
					if (logger.isDebugEnabled()) {
						logger.debug(RFIDICMessages.getMessage(21396056,
								(new Long(myChildUpdater.getNewAvailable())).toString()).getIdAndMessage());
					}
					if (myChildUpdater.getNewAvailable() == 0) {
						myChildUpdater.setToDelete(true);
					}
					if (logger.isDebugEnabled()) {
						logger.debug(RFIDICMessages.getMessage(21396057,
								(new Long(myChildUpdater.getNew_lower_index())).toString()).getIdAndMessage());
					}
					myChildUpdater.setRequiresUpdate(true);
					if (logger.isDebugEnabled()) {
						logger.debug(RFIDICMessages.getMessage(21396058,
								(new Long(myChildUpdater.getBlock_id())).toString()).getIdAndMessage());
					}
					if (childUpdates == null) {
						childUpdates = new LinkedList();
					}

					childUpdates.add(myChildUpdater);
					if (logger.isDebugEnabled()) {
						logger.debug(RFIDICMessages.getMessage(21396059).getIdAndMessage());
					}

					// Found IDs are removed so that later children and the caller see only the IDs
					// still missing.
					rc.getResidualSet(hitSet, residualSet);
					if (residualSet.size() == 0) {
						if (logger.isDebugEnabled()) {
							logger.debug(RFIDICMessages.getMessage(21396060).getIdAndMessage());
						}
						return;
					}
					if (logger.isDebugEnabled()) {
						logger.debug(RFIDICMessages.getMessage(21396061).getIdAndMessage());
					}
					printSet(residualSet);

				}

			}

		}
	}

	public void printParentUpdater(ParentUpdater myParentUpdater) {

	}

	public void printChildUpdater(ChildUpdater myChildUpdater) {

	}

	/**
	 * Maps each hit ID to its blob position through the parent's lookup. The positions go into a
	 * TreeSet so perform_swapping gets them in ascending order. Returns null for an empty hit set,
	 * but the caller passes only non-empty ones.
	 */
	private Set captureIndexes(Set hitSet, HashMap lookupValuevsIndex) {
		Iterator iter = hitSet.iterator();
		Set myindexes = null;
		while (iter.hasNext()) {
			String key = (String) iter.next();
			// capture its index from the hashmap. Store this in a set.
			Integer index = (Integer) lookupValuevsIndex.get(key);
			if (myindexes == null) {
				myindexes = new TreeSet();
			}
			myindexes.add(index);

		}
		return myindexes;
	}

	/**
	 * Returns null when the parent's ID range and the blacklist don't overlap. Otherwise it
	 * returns an updater, which is added to parentUpdates only if some blacklisted ID sat in the
	 * parent's unconsumed slots. residualSet receives the overlap's IDs not found there.
	 */
	private ParentUpdater processParentBlock(Block parentBlock, Rule rule, String blStart, String blEnd, String idSpace_Start,
			int idSpace_id, Set residualSet) throws OutOfBoundsException, InvalidRangeException, ImplementationException {
		ParentUpdater myparentUpdater = null;
		IEnumerator myEnumerator = SIDEnumerator.getEnumerator(rule);
	
		String blockStart = myEnumerator.getNthNumber(idSpace_Start, rule, parentBlock.getLowerLimit());
		String blockEnd = myEnumerator.getNthNumber(idSpace_Start, rule, parentBlock.getUpperLimit());

		Object[] argsListForMessage = { blockStart, blockEnd };
		if (logger.isDebugEnabled()) {
			logger.debug(RFIDICMessages.getMessage(21396063, argsListForMessage).getIdAndMessage());
		}
		int[] shuffled_arr = getBlob(parentBlock.getBlockId());
		if (logger.isDebugEnabled()) {
			logger.debug(RFIDICMessages.getMessage(21396064).getIdAndMessage());
		}
		int blob_length = shuffled_arr.length;
		// First unconsumed blob position. Example: limits 1000..1999, 400 available and a blob of
		// 1000 give (1999 - 400 + 1) % 1000 = 600. The modulo maps block indexes onto blob
		// positions.
		long actual_lower_index = (parentBlock.getUpperLimit() - parentBlock.getAvailable() + 1) % blob_length;
		if (logger.isDebugEnabled()) {
			logger.debug(RFIDICMessages.getMessage(21396065, (new Long(actual_lower_index)).toString()).getIdAndMessage());

		}
		Set captured_indexes = new TreeSet();

		RangeChecker rc = new RangeChecker();
		// Looks for blacklisted IDs among blob positions actual_lower_index to upper %
		// blob_length, and returns them as hitSet. captured_indexes is read afterwards as the blob
		// positions of those hits.
		Set hitSet = rc.getOverlapRandom(blockStart, blockEnd, actual_lower_index, (parentBlock.getUpperLimit()
				% blob_length), rule, shuffled_arr, blStart, blEnd, captured_indexes);

		// Figure out if blacklist and parent range intersect

		HashMap intersected_blackrange = rc.getRangeOverlapSequential(blockStart, blockEnd, blStart, blEnd, rule);
		// Only with an overlap is an updater built, so a parent that misses the blacklist yields
		// null.
		if (intersected_blackrange != null) {
			myparentUpdater = new ParentUpdater();
			myparentUpdater.setRequiresUpdate(false);
			myparentUpdater.setToDelete(false);
			myparentUpdater.setBlob(shuffled_arr);
			myparentUpdater.setBlockStartString(blockStart);
			myparentUpdater.setIdSpaceid(idSpace_id);
			myparentUpdater.setBlock_id(parentBlock.getBlockId());
			myparentUpdater.setBlacklist_lower_index(-1);
			// Defaults hold when no hit is found: the available count is unchanged and blacklist
			// indexes are -1, so no blacklist row is inserted.
			myparentUpdater.setNewAvailable(parentBlock.getAvailable());
			myparentUpdater.setBlacklist_upper_index(-1);

			// create lookup for this parent
			myparentUpdater.setLookupValuevsIndex(createLookup(myparentUpdater.getBlockStartString(), shuffled_arr, parentBlock
					.getLowerLimit(), parentBlock.getUpperLimit(), rule));

			// Continue with the bounds of the intersected range
			Iterator myiterator = intersected_blackrange.keySet().iterator();
			blStart = (String) myiterator.next();
			blEnd = (String) intersected_blackrange.get(blStart);
			Object[] argsListForMessage1 = { blStart, blEnd };
			if (logger.isDebugEnabled()) {
				logger.debug(RFIDICMessages.getMessage(21396066, argsListForMessage1).getIdAndMessage());
			}

			// Every ID of the overlap, narrowed to this parent's range just above.
			Set blackSet = rc.createSet(blStart, blEnd, rule);
			printSet(blackSet);

			// Do a check of btween non availables in blob for this range.
			// calculate the residual set. Then mark the parent for update
			if (hitSet != null && hitSet.size() != 0) {
				if (logger.isDebugEnabled()) {
					logger.debug(RFIDICMessages.getMessage(21396067, (new Integer(hitSet.size())).toString())
							.getIdAndMessage());
					logger.debug(RFIDICMessages.getMessage(21396047).getIdAndMessage());
				}
				printSet(hitSet);
				// Capture the indexes within the performance improved lookup time
				// and do the swapping.
				if (logger.isDebugEnabled()) {
					logger.debug(RFIDICMessages.getMessage(21396052, captured_indexes).getIdAndMessage());
				}
				printSet(captured_indexes);
				// Contract blacklist by the hitset , add the difference set to the
				// residual set.
				rc.getResidualSet(hitSet, blackSet);
				// The overlap minus the hits is the set of blacklisted IDs this parent already
				// handed out; they are left for the child search.
				residualSet.addAll(blackSet);
				if (logger.isDebugEnabled()) {
					logger.debug(RFIDICMessages.getMessage(21396061).getIdAndMessage());
				}
				printSet(residualSet);

				// Example: first unconsumed position 600 and 3 hits give blacklist indexes
				// 600..602, which after the swap hold exactly the blacklisted IDs.
				myparentUpdater.setBlacklist_lower_index(actual_lower_index);
				myparentUpdater.setBlacklist_upper_index(actual_lower_index + captured_indexes.size() - 1);
				if (logger.isDebugEnabled()) {
					logger.debug(RFIDICMessages.getMessage(21396053,
							(new Long(myparentUpdater.getBlacklist_lower_index())).toString()).getIdAndMessage());
					logger.debug(RFIDICMessages.getMessage(21396054,
							(new Long(myparentUpdater.getBlacklist_upper_index())).toString()).getIdAndMessage());
				}
				// Perform a swapping to remove those which are blacklisted.
				actual_lower_index = perform_swapping(captured_indexes, shuffled_arr, actual_lower_index);
				if (logger.isDebugEnabled()) {
					logger.debug(RFIDICMessages.getMessage(21396068).getIdAndMessage());
				}
				printArrayVals(shuffled_arr);

				// Example: 400 available minus 3 hits leaves 397. At 0 the parent is flagged
				// toDelete, which updateParents turns into a state change rather than a row
				// deletion.
				myparentUpdater.setNewAvailable(parentBlock.getAvailable() - captured_indexes.size());
				if (logger.isDebugEnabled()) {
					logger.debug(RFIDICMessages.getMessage(21396056,
							(new Long(myparentUpdater.getNewAvailable())).toString()).getIdAndMessage());
				}
				if (myparentUpdater.getNewAvailable() == 0) {
					myparentUpdater.setToDelete(true);
				}
				myparentUpdater.setRequiresUpdate(true);
				if (parentUpdates == null) {
					parentUpdates = new LinkedList();
				}
				parentUpdates.add(myparentUpdater);
				if (logger.isDebugEnabled()) {
					logger.debug(RFIDICMessages.getMessage(21396069).getIdAndMessage());
				}
			} else {
				// In the residual set is blackset
				residualSet.addAll(blackSet);

			}

		}
		return myparentUpdater;
	}

	/**
	 * Builds a map from each ID string to its blob position, for positions 0 to endindex -
	 * startindex, with one getNumbers call. Example: parent limits 1000..1999 give a lookupSize of
	 * 1000 and positions 0..999. If two positions produced the same string, the later position
	 * would win.
	 */
	private HashMap createLookup(String startingString, int[] shuffled_arr, long startindex, long endindex, Rule rule)
			throws OutOfBoundsException {
		IEnumerator myEnum = SIDEnumerator.getEnumerator(rule);
		// Rather than calling getNthNumber to retrieve the mmber at the i'th
		// index , we will call the getNumbers of the enumerator and pass it the
		// startingString, start index, and end index.
		long lookupSize = endindex - startindex + 1;
		String[] myNumbers = myEnum.getNumbers(startingString, rule, shuffled_arr, 0, lookupSize - 1);

		HashMap myHash = new HashMap();
		for (int i = 0; i < myNumbers.length; i++) {
			myHash.put(myNumbers[i], new Integer(i));
		}
		if (logger.isDebugEnabled()) {
			logger.debug(RFIDICMessages.getMessage(21396070).getIdAndMessage());
		}
		return myHash;
	}

	/**
	 * Swaps each captured position, in iteration order, with the next slot from actual_lower_index
	 * on, in place in shuffled_arr, and returns the start plus the number of positions. Example:
	 * start 20 and positions {22, 25, 27} swap 22↔20, 25↔21 and 27↔22, then return 23. With
	 * ascending positions all at or after the start, the k-th position is at least start + k, so
	 * no slot already filled is moved again.
	 */
	private long perform_swapping(Set captured_indexes, int[] shuffled_arr, long actual_lower_index) {
		Iterator iter = captured_indexes.iterator();
		while (iter.hasNext()) {
			int swap_index = ((Integer) iter.next()).intValue();
			int temp = shuffled_arr[swap_index];
			shuffled_arr[swap_index] = shuffled_arr[(int) actual_lower_index];
			actual_lower_index = actual_lower_index + 1;
			shuffled_arr[(int) actual_lower_index - 1] = temp;
		}
		return actual_lower_index;
	}

	/**
	 * Reads the stored shuffled array of a block from the random store; main treats a null result
	 * as no array stored yet.
	 */
	public int[] getBlob(long blockId) throws ImplementationException {
		return Random_Store.getRandomStore().retrieveBlock(0, blockId);
	}

	/**
	 * Stores a new random array from RangeChecker for the block.
	 */
	public void createBlob(long blockid) throws ImplementationException {
		Random_Store.getRandomStore().storeBlock(0, blockid, new RangeChecker().getRandomArray());

	}

	/**
	 * Returns null rather than an empty array when no row matches; processChildBlocks checks for
	 * that.
	 */
	private Block[] getChildBlocks(long parent_id) throws DatabaseException {
		Block[] blocks = null;

		// Retrieve the blocks from the Block table.
		RFIDICDataSource datasource = DatasourceFactory.getConnection();
		PreparedStmtFactory psf = datasource.getPreparedStmtFactory();

		// Skips the parent's own row and children with nothing available, which also excludes
		// blacklist rows with AVAILABLE -1. Block id order sets the order in which children are
		// searched.
		String sql = "SELECT * FROM SERIALID.SERIALID_INVENTORY WHERE PARENT_ID = ? AND NOT(BLOCK_ID=PARENT_ID) AND AVAILABLE>0 ORDER BY BLOCK_ID";
		ParametrizedQuery pstmt = psf.createPreparedStatement(sql);

		Object[] params = { new Long(parent_id) };
		List recordList = (List) pstmt.run(new ArrayListHandler(), params);

		if ((recordList != null) && (recordList.size() > 0)) {
			Iterator recIter = recordList.iterator();
			blocks = new Block[recordList.size()];
			int i = 0;

			while (recIter.hasNext()) {
				// Columns are read by position, so SELECT * relies on the table order block id, id
				// space, lower, upper, available, state, parent. That is the order listed
				// explicitly in getBlackListedBlocks.
				Object[] record = (Object[]) recIter.next();
				blocks[i] = new Block();
				blocks[i].setBlockId(DBUtil.toLong(record[0]));
				blocks[i].setIdSpaceId(DBUtil.toInt(record[1]));
				blocks[i].setLowerLimit(DBUtil.toLong(record[2]));
				blocks[i].setUpperLimit(DBUtil.toLong(record[3]));
				blocks[i].setAvailable(DBUtil.toLong(record[4]));
				blocks[i].setState(DBUtil.toInt(record[5]));
				

				blocks[i].setParentBlockId(DBUtil.toLong(record[6]));
				i++;
			}
		}

		return blocks;
	}

	/**
	 * PARENT_ID = 0 selects top-level rows. AVAILABLE>=0 keeps exhausted parents, which
	 * checkNumberConsumed handles separately, but skips blacklist rows. Returns null when none
	 * match.
	 */
	private Block[] getParentBlocks(int idSpace_id) throws DatabaseException {
		Block[] blocks = null;

		// Retrieve the blocks from the Block table.
		RFIDICDataSource datasource = DatasourceFactory.getConnection();
		PreparedStmtFactory psf = datasource.getPreparedStmtFactory();

		String sql = "SELECT * FROM SERIALID.SERIALID_INVENTORY WHERE IDSPACE_ID = ? AND PARENT_ID = 0 AND AVAILABLE>=0 ORDER BY PARENT_ID";
		ParametrizedQuery pstmt = psf.createPreparedStatement(sql);

		Object[] params = { new Integer(idSpace_id) };
		List recordList = (List) pstmt.run(new ArrayListHandler(), params);

		if ((recordList != null) && (recordList.size() > 0)) {
			Iterator recIter = recordList.iterator();
			blocks = new Block[recordList.size()];
			int i = 0;

			while (recIter.hasNext()) {
				Object[] record = (Object[]) recIter.next();
				blocks[i] = new Block();
				blocks[i].setBlockId(DBUtil.toLong(record[0]));
				blocks[i].setIdSpaceId(DBUtil.toInt(record[1]));
				blocks[i].setLowerLimit(DBUtil.toLong(record[2]));
				blocks[i].setUpperLimit(DBUtil.toLong(record[3]));
				blocks[i].setAvailable(DBUtil.toLong(record[4]));
				blocks[i].setState(DBUtil.toInt(record[5]));
				
				blocks[i].setParentBlockId(DBUtil.toLong(record[6]));

				i++;
			}
		}

		return blocks;
	}

	/**
	 * Blacklist rows under one parent, matched by AVAILABLE -1 and STATE -1 as the three blacklist
	 * inserts write them. Returns null when none exist.
	 */
	private Block[] getBlackListedBlocks(long parent_id) throws DatabaseException {
		Block[] blocks = null;

		// Retrieve the blocks from the Block table.
		RFIDICDataSource datasource = DatasourceFactory.getConnection();
		PreparedStmtFactory psf = datasource.getPreparedStmtFactory();

		String sql = "SELECT BLOCK_ID,IDSPACE_ID,LOWER_INDEX,UPPER_INDEX,AVAILABLE,STATE,PARENT_ID FROM SERIALID.SERIALID_INVENTORY WHERE PARENT_ID=? AND AVAILABLE=? AND STATE=? ORDER BY BLOCK_ID";
		ParametrizedQuery pstmt = psf.createPreparedStatement(sql);

		Object[] params = { new Long(parent_id), new Long(BLACKLIST_AVAILABLE),
				new Integer(-1) };
		List recordList = (List) pstmt.run(new ArrayListHandler(), params);

		if ((recordList != null) && (recordList.size() > 0)) {
			Iterator recIter = recordList.iterator();
			blocks = new Block[recordList.size()];
			int i = 0;

			while (recIter.hasNext()) {
				Object[] record = (Object[]) recIter.next();
				blocks[i] = new Block();
				blocks[i].setBlockId(DBUtil.toLong(record[0]));
				blocks[i].setIdSpaceId(DBUtil.toInt(record[1]));
				blocks[i].setLowerLimit(DBUtil.toLong(record[2]));
				blocks[i].setUpperLimit(DBUtil.toLong(record[3]));
				blocks[i].setAvailable(DBUtil.toLong(record[4]));
				blocks[i].setState(DBUtil.toInt(record[5]));
				

				blocks[i].setParentBlockId(DBUtil.toLong(record[6]));

				i++;
			}
		}

		return blocks;

	}

	/**
	 * Debug-logs lower limit, upper limit and available count of each block.
	 */
	private void printArr(Block[] blocks) {

		if (logger.isDebugEnabled()) {
			for (int i = 0; i < blocks.length; i++) {
				Object[] argsListForMessage = { (new Long(blocks[i].getLowerLimit())).toString(),
						(new Long(blocks[i].getUpperLimit())).toString(),
						(new Long(blocks[i].getAvailable())).toString() };

				logger.debug(RFIDICMessages.getMessage(21396044, argsListForMessage).getIdAndMessage());

			}
		}

	}

	/**
	 * Every row of the ID space, parents, children and blacklist rows alike; null when there is
	 * none.
	 */
	public Block[] getBlocks(int idSpace_id) throws DatabaseException {

		Block[] blocks = null;

		// Retrieve the blocks from the Block table.
		RFIDICDataSource datasource = DatasourceFactory.getConnection();
		PreparedStmtFactory psf = datasource.getPreparedStmtFactory();

		String sql = "SELECT * FROM SERIALID.SERIALID_INVENTORY WHERE IDSPACE_ID = ? ORDER BY PARENT_ID";
		ParametrizedQuery pstmt = psf.createPreparedStatement(sql);

		Object[] params = { new Integer(idSpace_id) };
		List recordList = (List) pstmt.run(new ArrayListHandler(), params);

		if ((recordList != null) && (recordList.size() > 0)) {
			Iterator recIter = recordList.iterator();
			blocks = new Block[recordList.size()];
			int i = 0;

			while (recIter.hasNext()) {
				Object[] record = (Object[]) recIter.next();
				blocks[i] = new Block();
				blocks[i].setBlockId(DBUtil.toLong(record[0]));
				blocks[i].setIdSpaceId(DBUtil.toInt(record[1]));
				blocks[i].setLowerLimit(DBUtil.toLong(record[2]));
				blocks[i].setUpperLimit(DBUtil.toLong(record[3]));
				blocks[i].setAvailable(DBUtil.toLong(record[4]));
				blocks[i].setState(DBUtil.toInt(record[5]));

				blocks[i].setParentBlockId(DBUtil.toLong(record[6]));

				i++;
			}
		}
		return blocks;

	}

	/**
	 * A null list means nothing was queued and nothing is written. Entries not marked
	 * requiresUpdate are skipped, and toDelete becomes a state change in updateParent.
	 */
	public void updateParents(List myparentUpdates) throws ImplementationException, DatabaseException {

		if (myparentUpdates != null) {
			Iterator parent_iter = myparentUpdates.iterator();
			if (logger.isDebugEnabled()) {
				logger.debug(RFIDICMessages.getMessage(21396071, (new Integer(myparentUpdates.size())).toString()).getIdAndMessage());
			}
			while (parent_iter.hasNext()) {
				ParentUpdater myparentUpdater = (ParentUpdater) parent_iter.next();
				boolean state_change_required = false;
				if (myparentUpdater.isToDelete()) {
					// An exhausted parent is not deleted, only its state is
					// changed.
					state_change_required = true;
				}
				if (myparentUpdater.isRequiresUpdate()) {
					updateParent(myparentUpdater, state_change_required);

				}

			}
		}

	}

	/**
	 * toDelete is tested first, so an exhausted child is only deleted even though it is also
	 * marked requiresUpdate. Children without either flag are skipped.
	 */
	public void updateChildren(List mychildUpdates) throws DatabaseException {
		if (mychildUpdates != null) {
			Iterator child_iter = mychildUpdates.iterator();
			if (logger.isDebugEnabled()) {
				logger.debug(RFIDICMessages.getMessage(21396072, (new Integer(mychildUpdates.size())).toString()).getIdAndMessage());
			}
			while (child_iter.hasNext()) {
				ChildUpdater mychildUpdater = (ChildUpdater) child_iter.next();
				if (mychildUpdater.isToDelete()) {
					deleteChildBlock(mychildUpdater);
				} else if (mychildUpdater.isRequiresUpdate()) { // create a blacklist block for the child.

					updateChild(mychildUpdater);
				}

			}
		}

	}

	/**
	 * Removes an exhausted child row, then records its blacklisted slots as a blacklist block
	 * under the same parent. Database errors are printed and passed on to the caller.
	 */
	private void deleteChildBlock(ChildUpdater mychildUpdater) throws DatabaseException {

		String deleteSQL = "DELETE FROM SERIALID.SERIALID_INVENTORY WHERE BLOCK_ID = ? ";
		try {
			RFIDICDataSource source = DatasourceFactory.getConnection();
			PreparedStmtFactory psf = source.getPreparedStmtFactory();

			ParametrizedQuery stmt = psf.createPreparedStatement(deleteSQL);
			Object[] params = new Object[] { new Long(mychildUpdater.getBlock_id()) };
			stmt.update(params);
			if (logger.isDebugEnabled()) {
				logger.debug(RFIDICMessages.getMessage(21396073, (new Long(mychildUpdater.getBlock_id())).toString()).getIdAndMessage());
			}

		} catch (DatabaseException e) {
			e.printStackTrace();
			throw e;
		}

		// The blacklist row is parented to the child's parent, so getBlackListedBlocks on that
		// parent finds it in later checks.
		if (mychildUpdater.getBlacklist_lower_index() != -1) {
			try {
				RFIDICDataSource source = DatasourceFactory.getConnection();
				PreparedStmtFactory psf = source.getPreparedStmtFactory();
				ParametrizedQuery stmt = psf
						.getInsertGeneratedKeyStatement(DBConstants.Table_serialid_inventory);

				// Insert values in order: id space, blacklist lower and upper index, the blacklist
				// AVAILABLE marker, state -1 and parent id.
				Object[] params = { new Integer(mychildUpdater.getIdSpaceid()),
						new Long(mychildUpdater.getBlacklist_lower_index()),
						new Long(mychildUpdater.getBlacklist_upper_index()), new Long(BLACKLIST_AVAILABLE),
						new Integer(-1),
						new Long(mychildUpdater.getParent_id()) };
				long blockId = stmt.insertAndReturnGenKey(params);

				Object[] argsListForMessage = { (new Long(blockId)).toString(),
						(new Long(mychildUpdater.getBlacklist_lower_index())).toString(),
						(new Long(mychildUpdater.getBlacklist_upper_index())).toString() };
				if (logger.isDebugEnabled()) {
					logger.debug(RFIDICMessages.getMessage(21396074, argsListForMessage).getIdAndMessage());
				}

			} catch (DatabaseException e) {
				e.printStackTrace();
				throw e;
			}

		}

	}

	/**
	 * Writes the new available count of a top-level row, optionally with state 3, stores the
	 * swapped blob, and then inserts a blacklist row when hits were recorded.
	 */
	private void updateParent(ParentUpdater myparentUpdater, boolean state_change_required)
			throws ImplementationException, DatabaseException {
		String sql = "UPDATE SERIALID.SERIALID_INVENTORY SET AVAILABLE=? "
				+ StateChange(state_change_required) + " WHERE PARENT_ID=0 AND BLOCK_ID=?";

		try {
			RFIDICDataSource source = DatasourceFactory.getConnection();
			PreparedStmtFactory psf = source.getPreparedStmtFactory();
			ParametrizedQuery stmt = psf.createPreparedStatement(sql);
			Object[] params = null;

			// The parameter count must match the SQL built above: three values with the STATE
			// clause and two without.
			if (state_change_required) {
				params = new Object[] { new Long(myparentUpdater.getNewAvailable()),
						new Integer(3),
						new Long(myparentUpdater.getBlock_id()) };
			} else {
				params = new Object[] { new Long(myparentUpdater.getNewAvailable()),
						new Long(myparentUpdater.getBlock_id()) };
			}
			stmt.update(params);
			Object[] argsListForMessage = { (new Long(myparentUpdater.getBlock_id())).toString(),
					(new Long(myparentUpdater.getNewAvailable())).toString() };
			if (logger.isDebugEnabled())
				logger.debug(RFIDICMessages.getMessage(21396076, argsListForMessage).getIdAndMessage());

		} catch (DatabaseException e) {
			e.printStackTrace();
			throw e;
		}
		// The swapped blob is stored only after the row update succeeded.
		Random_Store.getRandomStore().updateBlock(0, myparentUpdater.getBlock_id(), myparentUpdater.getBlob());

		if (logger.isDebugEnabled())
			logger.debug(RFIDICMessages.getMessage(21396077, (new Long(myparentUpdater.getBlock_id())).toString()).getIdAndMessage());
		// Unlike child blacklist rows, this one is parented to the parent's own block id.
		if (myparentUpdater.getBlacklist_lower_index() != -1) {
			// create blacklist block.
			try {
				RFIDICDataSource source = DatasourceFactory.getConnection();
				PreparedStmtFactory psf = source.getPreparedStmtFactory();

				ParametrizedQuery stmt = psf
						.getInsertGeneratedKeyStatement(DBConstants.Table_serialid_inventory);
				Object[] params = { new Integer(myparentUpdater.getIdSpaceid()),
						new Long(myparentUpdater.getBlacklist_lower_index()),
						new Long(myparentUpdater.getBlacklist_upper_index()), new Long(BLACKLIST_AVAILABLE),
						new Integer(-1),
						new Long(myparentUpdater.getBlock_id()) };
				long blockId = stmt.insertAndReturnGenKey(params);
				if (logger.isDebugEnabled()) {
					Object[] argsListForMessage = { new Long(blockId).toString(),
							(new Long(myparentUpdater.getBlacklist_lower_index())).toString(),
							(new Long(myparentUpdater.getBlacklist_upper_index())).toString() };
					logger.debug(RFIDICMessages.getMessage(21396074, argsListForMessage).getIdAndMessage());
				}

			} catch (DatabaseException e) {
				e.printStackTrace();
				throw e;
			}

		}

	}

	/**
	 * Returns the SQL fragment placed between AVAILABLE=? and the WHERE clause; it is empty when
	 * no state change is needed.
	 */
	private String StateChange(boolean state_change_required) {
		String stateString = "";
		if (state_change_required) {
			stateString = " , STATE = ? ";

		}
		return stateString;
	}

	/**
	 * Moves the child's lower index past its blacklisted slots and sets its new available count,
	 * then inserts the blacklist row for those slots.
	 */
	private void updateChild(ChildUpdater mychildUpdater) throws DatabaseException {
		String sql = "UPDATE SERIALID.SERIALID_INVENTORY SET AVAILABLE=?,LOWER_INDEX=? WHERE BLOCK_ID=?";
		try {
			RFIDICDataSource source = DatasourceFactory.getConnection();
			PreparedStmtFactory psf = source.getPreparedStmtFactory();
			ParametrizedQuery stmt = psf.createPreparedStatement(sql);
			Object[] params = new Object[] { new Long(mychildUpdater.getNewAvailable()),
					new Long(mychildUpdater.getNew_lower_index()),
					new Long(mychildUpdater.getBlock_id()) };
			stmt.update(params);
			if (logger.isDebugEnabled()) {
				Object[] argsListForMessage = { (new Long(mychildUpdater.getBlock_id())).toString(),
						(new Long(mychildUpdater.getNewAvailable())).toString() };
				logger.debug(RFIDICMessages.getMessage(21396078, argsListForMessage).getIdAndMessage());

			}
		} catch (DatabaseException e) {
			e.printStackTrace();
			throw e;
		}

		// The blacklist row goes under the child's parent, the same placement deleteChildBlock
		// uses.
		if (mychildUpdater.getBlacklist_lower_index() != -1) {

			try {
				RFIDICDataSource source = DatasourceFactory.getConnection();
				PreparedStmtFactory psf = source.getPreparedStmtFactory();
				ParametrizedQuery stmt = psf
						.getInsertGeneratedKeyStatement(DBConstants.Table_serialid_inventory);
				Object[] params = { new Integer(mychildUpdater.getIdSpaceid()),
						new Long(mychildUpdater.getBlacklist_lower_index()),
						new Long(mychildUpdater.getBlacklist_upper_index()), new Long(BLACKLIST_AVAILABLE),
						new Integer(-1),
						new Long(mychildUpdater.getParent_id()) };
				long blockId = stmt.insertAndReturnGenKey(params);
				if (logger.isDebugEnabled()) {
					Object[] argsListForMessage = { new Long(blockId).toString(),
							(new Long(mychildUpdater.getBlacklist_lower_index())).toString() };
					logger.debug(RFIDICMessages.getMessage(21396074, argsListForMessage).getIdAndMessage());
				}
			} catch (DatabaseException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Test driver: makes sure blobs exist for blocks 1 and 4, blacklists numeric IDs "8".."11" in
	 * ID space 1 starting at "0", and commits the connection's work.
	 */
	public static void main(String args[]) throws Exception {

		RandomAllocImpl randimpl = new RandomAllocImpl();
		RFIDICDataSource datasource = DatasourceFactory.getConnection();
		int[] static_rand = randimpl.getBlob(1);
		if (static_rand == null) {
			randimpl.createBlob(1);
		}
		static_rand = randimpl.getBlob(4);
		if (static_rand == null) {
			randimpl.createBlob(4);
		}
		Rule rule = new Rule();
		rule.setIdtype(SIDEnumerator.NUMERIC_ID_TYPE);
		Rule blRule = new Rule();
		blRule.setIdtype(SIDEnumerator.NUMERIC_ID_TYPE);
		blRule.setStart_id("8");
		blRule.setEnd_id("11");
		randimpl.checkNumberConsumed(null, rule, blRule, null, 1, "0", -1, -1);

		datasource.commit();
	}

	/**
	 * Debug-logs every blob entry on its own line, then a blank line.
	 */
	private void printArrayVals(int[] myblob) {
		if (logger.isDebugEnabled()) {
			for (int i = 0; i < myblob.length; i++) {
				logger.debug(" " + myblob[i]);
			}
			logger.debug("\n");
		}
	}

}
