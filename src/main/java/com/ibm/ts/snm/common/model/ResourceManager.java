/*
 * Stores, looks up, renames and deletes serial-number resources in SERIALID.SID_RESOURCE, and
 * keeps the process-wide ResourceCache in step with the table. Lookups try the cache first and
 * fall back to SQL. Each row read from the database is turned into an IResource by the tag family
 * for its encoding format, and the result is then cached. The array createResource,
 * deleteResources and the three-argument updateResource commit at the end and call
 * abortTransaction() in a finally block. getResources builds a filter query with one UNION branch
 * per filter, then wraps it in row-number paging for the detected database.
 */
package com.ibm.ts.snm.common.model;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.db.DBConstants;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.db.ParametrizedQuery;
import com.ibm.rfidic.utils.db.PreparedStmtFactory;
import com.ibm.rfidic.utils.db.RFIDICDataSource;
import com.ibm.rfidic.utils.logger.Logger;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.rfidic.utils.testexception.TestExceptionUtility;
import com.ibm.ts.snm.common.jaxrpc.exception.DeleteFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.DuplicateResourceException;
import com.ibm.ts.snm.common.jaxrpc.exception.EncodingTypeNotSupportedException;
import com.ibm.ts.snm.common.jaxrpc.exception.FailedEntityType;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.ResourceNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.UpdateResourceFailureException;
import com.ibm.ts.snm.common.jaxrpc.filters.ResourceFilter;
import com.ibm.ts.snm.common.managers.IResource;
import com.ibm.ts.snm.common.managers.IResourceManager;
import com.ibm.ts.snm.common.managers.ITagFamily;
import com.ibm.ts.snm.common.managers.TagFamilyFactory;
import com.ibm.ts.snm.common.utils.DBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.dbutils.handlers.ArrayListHandler;

public class ResourceManager implements IResourceManager
{
	/**
	 * Returned by createResource only when the insert produced a positive generated key.
	 */
	public static final String SUCCESS = "SUCCESS";
	
	public static final int SERIAL_SEQUENTIAL_BLOCK_TYPE = 0;
	
	public static final int SERIAL_BEST_FIT_BLOCK_TYPE = 1; 
	
	/**
	 * Static, so one value is shared by every instance. It is rewritten from the data source on
	 * each paging call.
	 */
	private static boolean isDB2 = false;
	
	private String resQuery = null;
	
	ITagFamily tagFamily = null;
	
	private static final Logger logger = Logger.getLogger(ResourceManager.class);
	
	/**
	 * This method is to store the list of resources in to the database.
	 * @param resources
	 * @return String
	 * @throws DuplicateResourceException
	 * @throws ImplementationException
	 */
	@Override
	public String createResource(IResource[] resources) throws DuplicateResourceException, ImplementationException
	{
		String result=null;
		RFIDICDataSource ds=null;
		
		try
		{
			// The loop below inserts every element before anything is committed. A
			// DuplicateResourceException from any element leaves the method at once, skipping the
			// commit and the cache update, and the finally block then aborts.
			ds = DatasourceFactory.getConnection();	
			for (int i=0; i<resources.length; i++)
			{
				// Each call overwrites result, so the method returns the outcome of the last
				// element only: SUCCESS, or null if its generated key was not positive. An empty
				// array returns null.
				result = createResource(resources[i]);
			}
			// A DatabaseException raised here, after the inserts and before commit, takes the same
			// catch below and becomes ImplementationException 45115.
			TestExceptionUtility.throwDatabaseException("SNMCreateResourceBeforeCommit");
			ds.commit();
		}
		catch(DatabaseException e)
		{
			e.printStackTrace();
			IMessage message =  RFIDICMessages.getMessage(45115);
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}
		finally
		{
			// Runs after the commit as well, so a refused batch leaves none of its inserts pending.
			abortTransaction();
		}
		// Reached only after a successful commit, so only committed resources go into the cache.
		addResourceToCache(resources);
		return result;
	}
	
	/**
	 * This method is to store the resource in to the database.
	 * @param resource
	 * @return String
	 * @throws DuplicateResourceException
	 * @throws ImplementationException
	 */
	@Override
	public String createResource(IResource resource) throws DuplicateResourceException, ImplementationException
	{
		String result=null;
		
		// Upper-casing changes the caller's object before the insert, so the stored row and the
		// cached resource both carry an upper-case name and format. A null name or format fails
		// here with NullPointerException.
		resource.setEncodingFormat(resource.getEncodingFormat().toUpperCase());
		resource.setResourceName(resource.getResourceName().toUpperCase());	
		
		try
		{
			int resourceID = insertResource(resource);
			// The ID is set and SUCCESS returned only for a positive generated key. Otherwise the
			// method returns null and the resource keeps its previous ID.
			if (resourceID>0)
			{
				resource.setResourceID(resourceID);
				result = ResourceManager.SUCCESS;
			}
		}
		catch(DatabaseException e)
		{
			// DuplicateResourceException from insertResource is not caught here and reaches the
			// caller unchanged.
			IMessage message =  RFIDICMessages.getMessage(45115);
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}
		return result;
	}
	
	/**
	 * This method is to import the resource in to the database.
	 * @param resource
	 * @return IResource
	 * @throws ImplementationException
	 */
	public IResource importResource(IResource[] resource) throws ImplementationException
	{
		IResource duplicateResource = null;
		RFIDICDataSource ds=null;
		// Declared outside the try so that after a duplicate it still holds the index of the
		// failing element. After a full run it equals resource.length.
		int i=0;
		try
		{
			ds = DatasourceFactory.getConnection();
			for(i=0; i < resource.length; i++)
			{
				// A duplicate stops the loop at this element: the catch below records it, and the
				// elements after it are never tried.
				createResource(resource[i]);
			}
			
			TestExceptionUtility.throwDatabaseException("SNMImportResourcesBeforeCommit");
			ds.commit();
		}
		catch(DatabaseException e)
		{
			e.printStackTrace();
			IMessage message =  RFIDICMessages.getMessage(45115);
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}
		catch (DuplicateResourceException e)
		{
			logger.error(RFIDICMessages.getMessage(45168).getIdAndMessage());
			// Returned to the caller as the one resource that could not be imported. A null result
			// means every element was created.
			duplicateResource = resource[i];
		}
		// The resources created before the first duplicate (all of them when there is none) are cached.
		addResourceToCache(Arrays.copyOf(resource, i));
		return duplicateResource;
	}
	
	@Override
	public IResource getResource(int resourceId) throws ResourceNotFoundException, ImplementationException
	{
		ResourceCache resourceCache = ResourceCache.getResourceCache();
		// The cache is keyed by the numeric ID here, so a hit returns without any SQL.
		IResource resource = resourceCache.getResource(new Integer(resourceId));
		if (resource==null)
		{
			// Resource is not there in cache, S0 get from the Database.
			try
			{
				// getResourceFromDB(int) raises ResourceNotFoundException itself when no row
				// matches, so on the normal path the value cached below is a real resource.
				resource = getResourceFromDB(resourceId);
			}
			catch (DatabaseException e)
			{
				logger.error(RFIDICMessages.getMessage(45158).getIdAndMessage());
				throw new ImplementationException(RFIDICMessages.getMessage(45158).getIdAndMessage(), RFIDICMessages.getMessage(45158).getDescription(), RFIDICMessages.getMessage(45158).getSuggestion());
			}
			resourceCache.setResource(resource);
		}
		return resource;
	}
	
	/**
	 * This method is to get the resource based on resource identifier and Encoding format.
	 * @param resourceIdentifier
	 * @param encodingFormat
	 * @return IResource
	 * @throws ResourceNotFoundException
	 * @throws ImplementationException
	 */
	@Override
	public IResource getResource(String resourceIdentifier, String encodingFormat) throws ResourceNotFoundException, ImplementationException
	{
		ResourceCache resourceCache = ResourceCache.getResourceCache();
		// Identifier and format are used exactly as given, without upper-casing, both for the
		// cache lookup and for the SQL lookup.
		IResource resource = resourceCache.getResource(resourceIdentifier, encodingFormat);
		if (resource==null)
		{
			// Resource is not there in cache, S0 get from the Database.
			try
			{
				resource = getResourceFromDB(resourceIdentifier, encodingFormat);
			}
			catch (DatabaseException e)
			{
				logger.error(RFIDICMessages.getMessage(45158).getIdAndMessage());
				throw new ImplementationException(RFIDICMessages.getMessage(45158).getIdAndMessage(), RFIDICMessages.getMessage(45158).getDescription(), RFIDICMessages.getMessage(45158).getSuggestion());
			}
		  
			// Unlike the ID lookup, the database helper returns null when nothing matches, so the
			// not-found error is raised here.
			if (resource == null)
			{
				logger.error(RFIDICMessages.getMessage(45803).getIdAndMessage());
				throw new ResourceNotFoundException(RFIDICMessages.getMessage(45803).getIdAndMessage(), null, null);
			}	
			resourceCache.setResource(resource);
		}
		return resource;
	}
	
	/**
	 * Does nothing.
	 * @param resource
	 * @throws ResourceNotFoundException
	 * @throws ImplementationException
	 */
	public void updateResource(IResource resource) throws ResourceNotFoundException, ImplementationException
	{
	}
	
	public IResource[] getAllResources() throws ResourceNotFoundException, ImplementationException
	{
		// A null name list selects every resource except the '*.*' identifier row. When there are
		// none, the result is null rather than an empty array.
		return getAllResources(null);
	}
	
	private int insertResource(IResource resource) throws DatabaseException, DuplicateResourceException
	{	
		int resourceId = 0;
		RFIDICDataSource ds=null;
		
		try
		{
			ds = DatasourceFactory.getConnection();
			// An encoding name missing from SERIALID.ENCODINGTYPE yields ID 0, which is still
			// inserted as the encoding type.
			int encodingId = getEncodingId(resource.getEncodingFormat());
			PreparedStmtFactory psf = ds.getPreparedStmtFactory();
			
			ParametrizedQuery pstmt = psf.getInsertGeneratedKeyStatement(DBConstants.Table_sid_resource);
			
			// This is the binding order for the generated-key insert on Table_sid_resource:
			// identifier, encoding ID, name, encoding format.
			Object[] params = 
			{
					resource.getResourceIdentifier(),
					new Integer(encodingId),
					resource.getResourceName(),	
					resource.getEncodingFormat()
			};
			resourceId = pstmt.insertAndReturnGenKey(params);
		}
		
		catch(DatabaseException e)
		{
			// ds is null only if getConnection itself failed. A unique-constraint error code from
			// the data source becomes DuplicateResourceException 45168; every other
			// DatabaseException is logged and rethrown unchanged.
			if (ds != null && e.getErrorCode() == ds.getUniqueConstraintViolationError())
			{
				IMessage message =  RFIDICMessages.getMessage(45168);
				logger.error(message.getIdAndMessage());
				throw new DuplicateResourceException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
			}
			logger.error(RFIDICMessages.getMessage(45115).getIdAndMessage());
			throw e;
		}
		return resourceId;
	}
	
	private IResource getResourceFromDB(String resourceIdentifier , String encodingFormat) throws DatabaseException , EncodingTypeNotSupportedException, ImplementationException
	{
		IResource resource = null;
		// The join to ENCODINGTYPE matches on the encoding name, and the result columns are ID,
		// identifier, encoding name, resource name in that order; the indices below depend on it.
		String sql = "SELECT RES.RESOURCE_ID,RES.RESOURCE_IDENTIFIER,ETYPE.ENCODING_NAME,RES.RESOURCE_NAME FROM SERIALID.SID_RESOURCE RES, SERIALID.ENCODINGTYPE ETYPE  WHERE RES.RESOURCE_IDENTIFIER = ? AND RES.ENCODING_TYPE = ETYPE.ENCODING_ID AND ETYPE.ENCODING_NAME = ?";
		RFIDICDataSource dataSource = DatasourceFactory.getConnection();
		PreparedStmtFactory psf = dataSource.getPreparedStmtFactory();
		ParametrizedQuery pstmt = psf.createPreparedStatement(sql);
		
		Object[] param = {resourceIdentifier,encodingFormat};
		
		List<Object[]> recordList  = (List<Object[]>)pstmt.run(new ArrayListHandler(),param);
		
		// Only the first matching row is used. No rows leaves resource null.
		if(recordList != null && recordList.size() > 0)
		{
			Iterator<Object[]> recIterator = recordList.iterator();
			if(recIterator.hasNext())
			{
				Object[] col = recIterator.next();
				// The tag family for the encoding name creates the concrete IResource, and the row
				// values are then copied onto it.
				resource = TagFamilyFactory.getInstance().getTagFamily((String)col[2]).getResource((String)col[1], (String)col[2]);
				resource.setResourceID(DBUtil.toInt(col[0]));
				resource.setResourceIdentifier((String)col[1]);
				resource.setEncodingFormat((String)col[2]);
				resource.setResourceName((String)col[3]);
			}
		}					
		return resource ;
	}
	
	private IResource getResourceFromDB(String resourceName) throws DatabaseException , EncodingTypeNotSupportedException, ImplementationException
	{
		IResource resource = null;
		
		String sql = "SELECT RESOURCE_ID,RESOURCE_IDENTIFIER,RESOURCE_NAME,ENCODING_FORMAT FROM SERIALID.SID_RESOURCEWHERE RESOURCE_NAME = ?";
		RFIDICDataSource dataSource = DatasourceFactory.getConnection();
		PreparedStmtFactory psf = dataSource.getPreparedStmtFactory();
		
		ParametrizedQuery pstmt = psf.createPreparedStatement(sql);
		
		Object[] param = {resourceName};
		
		List<Object[]> recordList  = (List<Object[]>)pstmt.run(new ArrayListHandler(),param);
		
		if(recordList != null && recordList.size() > 0)
		{
			Iterator<Object[]> recIterator = recordList.iterator();
			if(recIterator.hasNext())
			{
				
				Object[] col = recIterator.next();
				resource = TagFamilyFactory.getInstance().getTagFamily((String)col[3]).getResource((String)col[1], (String)col[3]);
				resource.setResourceID(DBUtil.toInt(col[0]));
				resource.setResourceIdentifier((String)col[1]);
				resource.setResourceName((String)col[2]);
				resource.setEncodingFormat((String)col[3]);
			}
		}					
		
		return resource ;
	}
	
	private IResource getResourceFromDB(int resourceId) throws DatabaseException , EncodingTypeNotSupportedException, ImplementationException
	{
		IResource resource = null;
		
		// Same column order as the identifier lookup: ID, identifier, encoding name, resource
		// name.
		String sql = "SELECT RES.RESOURCE_ID,RES.RESOURCE_IDENTIFIER,ETYPE.ENCODING_NAME,RES.RESOURCE_NAME FROM SERIALID.SID_RESOURCE RES, SERIALID.ENCODINGTYPE ETYPE WHERE RES.RESOURCE_ID = ? AND RES.ENCODING_TYPE = ETYPE.ENCODING_ID";
		RFIDICDataSource dataSource = DatasourceFactory.getConnection();
		PreparedStmtFactory psf = dataSource.getPreparedStmtFactory();
		
		ParametrizedQuery pstmt = psf.createPreparedStatement(sql);
		
		Object[] param = {new Integer(resourceId)};
		
		List<Object[]> recordList  = (List<Object[]>)pstmt.run(new ArrayListHandler(),param);
		
		if(recordList != null && recordList.size() > 0)
		{
			Iterator<Object[]> recIterator = recordList.iterator();
			if(recIterator.hasNext())
			{
				Object[] col = recIterator.next();
				resource = TagFamilyFactory.getInstance().getTagFamily((String)col[2]).getResource((String)col[1], (String)col[2]);
				resource.setResourceID(DBUtil.toInt(col[0]));
				resource.setResourceIdentifier((String)col[1]);
				resource.setEncodingFormat((String)col[2]);
				resource.setResourceName((String)col[3]);
			}
		}		
		else 
		{
			// An empty result is an error here, unlike the identifier lookup, which returns null.
			IMessage message =  RFIDICMessages.getMessage(45803);
			throw new ResourceNotFoundException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());	
		}
		return resource ;
	}
	
	private int getEncodingId(String encodingType) throws DatabaseException
	{
		int encodingId = 0;
		String sql = "SELECT ENCODING_ID FROM SERIALID.ENCODINGTYPE WHERE ENCODING_NAME = ?";
		
		RFIDICDataSource ds = DatasourceFactory.getConnection();
		PreparedStmtFactory psf = ds.getPreparedStmtFactory();
		
		ParametrizedQuery pstmt = psf.createPreparedStatement(sql);
		
		Object[] params = {encodingType};
		List<Object[]> result = (List<Object[]>) pstmt.run(new ArrayListHandler(), params);
		
		// The first row wins. No row leaves the ID at 0.
		if(result != null && result.size()>0)
        {
			Object[] row = result.iterator().next();
			encodingId = DBUtil.toInt(row[0]);
        }
		return encodingId;
	}
	
	/**
	 * This method is to get the resource based on resource name.
	 * @param resourceName
	 * @return IResource
	 * @throws ResourceNotFoundException
	 * @throws ImplementationException
	 */
	@Override
	public IResource getResource(String resourceName) throws ResourceNotFoundException, ImplementationException
	{
		ResourceCache resourceCache = ResourceCache.getResourceCache();
		// Names are stored upper-case, so the key is upper-cased before both the cache lookup and
		// the query.
		resourceName = resourceName.toUpperCase();
		IResource resource = resourceCache.getResource(resourceName);
		if (resource==null)
		{
			// Resource is not there in cache, S0 get from the Database.
			String[] resourceNames = { resourceName };
			// getAllResources throws ResourceNotFoundException when the name has no row, and
			// otherwise returns one element per matching row, already cached, so element 0 is the
			// match.
			IResource[] resources = getAllResources(resourceNames);
			
			resource = resources[0];
		  
			if (resource == null)
			{
				logger.error(RFIDICMessages.getMessage(45803).getIdAndMessage());
				throw new ResourceNotFoundException(RFIDICMessages.getMessage(45803).getIdAndMessage(), null, null);
			}
			resourceCache.setResource(resource);
		}
		return resource;
	}
	
	@Override
	public IResource[] getAllResources(String[] resourceNames) throws ResourceNotFoundException, ImplementationException
	{
		IResource[] resources = null;
		RFIDICDataSource source = null;
		String resourceQuery = null;
		PreparedStmtFactory psf = null;
		try
		{
			source = DatasourceFactory.getConnection();
			psf = source.getPreparedStmtFactory();

			List<Object[]> recordList = null;
			
			// An empty array is treated like null: every resource except the '*.*' identifier row
			// is returned.
			if(resourceNames != null && resourceNames.length > 0)
			{
				int noOfresourcesToExport = resourceNames.length;
				// One placeholder per name; for example, three names give IN ( ?,?,? ). The names
				// are bound in array order after upper-casing.
				resourceQuery = 
				"SELECT RESOURCE_ID,RESOURCE_IDENTIFIER,RESOURCE_NAME,ENCODING_FORMAT FROM SERIALID.SID_RESOURCE " +
				"WHERE RESOURCE_NAME IN ( " + putQuestionMarks(noOfresourcesToExport) + " ) ";

				//Converting the names to uppercase.
				resourceNames = convertCaseToUpper(resourceNames);
				ParametrizedQuery stmt = psf.createPreparedStatement(resourceQuery);
				recordList = (List<Object[]>) stmt.run(new ArrayListHandler(), (Object[])resourceNames);
			}
			else 
			{
				resourceQuery =
				"SELECT RESOURCE_ID,RESOURCE_IDENTIFIER,RESOURCE_NAME,ENCODING_FORMAT FROM SERIALID.SID_RESOURCE " +
				"WHERE RESOURCE_IDENTIFIER <> '*.*'";
			
				ParametrizedQuery stmt = psf.createPreparedStatement(resourceQuery);
				recordList = (List<Object[]>)stmt.run(new ArrayListHandler());
			}
			
			// extractResources turns the rows into resources and caches them. With no rows and no
			// names requested, the method returns null instead of throwing.
			if(recordList != null && recordList.size() > 0)
			{
				resources = extractResources(recordList);
			}
			else if (resourceNames != null && resourceNames.length > 0)
			{
				// Raised only when specific names were asked for and none of them exists. If some
				// exist, only those are returned, with no failure reported for the rest.
				IMessage message =  RFIDICMessages.getMessage(45845);
				throw new ResourceNotFoundException(message.getIdAndMessage(), message.getDescription(), message.getDescription());
			}
		}
		catch(DatabaseException e)
		{
			logger.error(e);
			IMessage message =  RFIDICMessages.getMessage(45821);
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getDescription());
		}
		return resources;
	}
	
	 private String[] convertCaseToUpper(String[] resourceNames)
	{
		// Returns a new array and leaves the caller's array unchanged. A null element throws
		// NullPointerException.
		String[] resourceUpper = new String[resourceNames.length];
		for(int i=0; i<resourceUpper.length; i++)
		{
			resourceUpper[i] = resourceNames[i].toUpperCase();
		}
		return resourceUpper;
	}
	 
	 private String putQuestionMarks(int length)
	 {
		String markWithComma = "?,";
		String lastMark = "?";
		String result = ""; 
		// Appends length-1 copies of "?," and then a final "?". Length 3 gives "?,?,?", while
		// length 0 and length 1 both give "?".
		for (int i = 0; i < length-1; i++)
		{
			result = result + markWithComma;
		}
		result = result + lastMark;
		return result;
	 }
	 
	 private void addResourceToCache(IResource[] resources)
	 {
		 ResourceCache resourceCache = ResourceCache.getResourceCache();
		 // Each element is stored through ResourceCache.setResource in array order. An empty array
		 // adds nothing.
		 for (int i=0; i<resources.length; i++)
			{
				resourceCache.setResource(resources[i]);
			}
	 }

	 @Override
	 public IResource[] getResources(ResourceFilter[] resourceFilters, PaginationBean paginate) throws ImplementationException
	 {
    	String resourceQuery = null;
		RFIDICDataSource dataSource=null;
		// The column order ID, identifier, name, format matches the row layout that
		// extractResources reads.
		String resBaseQuery ="SELECT RES.RESOURCE_ID, RES.RESOURCE_IDENTIFIER, "+
		 "RES.RESOURCE_NAME, RES.ENCODING_FORMAT  "+
		 "FROM SERIALID.SID_RESOURCE RES";			
		StringBuffer strBuff = new StringBuffer();
		strBuff.append(resBaseQuery);
		// Filter values, bound in the order of their placeholders.
		List<Object> filterParams = new ArrayList<Object>();
		boolean firstFilter = true;
		IResource[] resources = null;
		// Each filter becomes one SELECT. The first extends the base query with WHERE, and each
		// later one is appended as UNION ( base WHERE ... ). A row matching any filter is
		// returned, and UNION removes duplicates.
		if (resourceFilters!=null && resourceFilters.length>0)
		{
			for (int i=0; i<resourceFilters.length; i++)
			{
				// closeBrack is false only for the first filter, which opens no bracket.
				boolean closeBrack = true;
				if (firstFilter)
				{	
					strBuff.append(" WHERE");
					firstFilter = false;
					closeBrack=false;
				}
				else
				{
					strBuff.append(" UNION ( ").append(resBaseQuery).append(" WHERE");
				}	
				boolean isFirst = true;
				
				// Example: filters {name "A*"} then {format "epc*"} give base WHERE
				// RES.RESOURCE_NAME LIKE ? AND RES.RESOURCE_IDENTIFIER <> '*.*' UNION ( base WHERE
				// RES.ENCODING_FORMAT LIKE ? AND RES.RESOURCE_IDENTIFIER <> '*.*' ), with
				// parameters A% and EPC%.
				ResourceFilter res = resourceFilters[i];
				if (res.getResourceName()!=null && !"".equals(res.getResourceName().trim()))
				{
					if (!isFirst)
					{
						strBuff.append(" AND");
					}
					strBuff.append(" RES.RESOURCE_NAME LIKE ?");
					// Each '*' becomes the SQL LIKE wildcard '%'. Names and formats are
					// upper-cased to match stored values, while identifiers keep their case.
					filterParams.add(res.getResourceName().replace("*", "%").toUpperCase());
					isFirst=false;
				}
				if (res.getEncodingFormat()!=null && !"".equals(res.getEncodingFormat().trim()))
				{
					if (!isFirst)
					{
						strBuff.append(" AND");
					}
					strBuff.append(" RES.ENCODING_FORMAT LIKE ?");
					filterParams.add(res.getEncodingFormat().replace("*", "%").toUpperCase());
					isFirst=false;
				}
				if (res.getResourceIdentifier()!=null && !"".equals(res.getResourceIdentifier().trim()))
				{
					if (!isFirst)
					{
						strBuff.append(" AND");
					}
					strBuff.append(" RES.RESOURCE_IDENTIFIER LIKE ?");
					filterParams.add(res.getResourceIdentifier().replace("*", "%"));
					isFirst=false;
				}
				// Every branch ends by excluding the '*.*' identifier row. With no field set, the
				// exclusion follows WHERE directly.
				if (!isFirst)
				{
					strBuff.append(" AND");
				}
				strBuff.append(" RES.RESOURCE_IDENTIFIER <> '*.*'");
				
				if (closeBrack)
				{
					strBuff.append(" ) ");
				}
				strBuff.append("\n");	
				
				//If this a zero length string like(" ", " ") then after 
				//processing, no filters will be available for further processing
				//and such things are not needed.
				
				if (isFirst && closeBrack) //If TRUE then remove the last UNION; a blank first filter keeps its '*.*' exclusion.
				{
					// Cuts from the last UNION to the end, dropping the whole branch just added
					// for a blank later filter. No parameters were added for that filter, so
					// placeholders and values stay aligned.
					strBuff.replace(strBuff.lastIndexOf("UNION"), strBuff.length(), "");
				}
			}			
		}
		else
		{
			strBuff.append(" WHERE RES.RESOURCE_IDENTIFIER <> '*.*'");
		}	
		// paginate must not be null. The paging wrapper goes around the finished query, UNION
		// branches included.
		resourceQuery = getOptimizeQueryForPagination(strBuff.toString(), paginate);
		
		try 
		{
			dataSource = DatasourceFactory.getConnection();
			PreparedStmtFactory psf = dataSource.getPreparedStmtFactory();
			ParametrizedQuery stmt = psf.createPreparedStatement(resourceQuery);
			// The no-argument run is used when there are no placeholders, that is, no filters or
			// only blank ones.
			List<Object[]> recordList = filterParams.isEmpty()
					? (List<Object[]>)stmt.run(new ArrayListHandler())
					: (List<Object[]>)stmt.run(new ArrayListHandler(), filterParams.toArray());
			// An empty result gives null, not an empty array.
			resources = extractResources(recordList);
		}
		catch (DatabaseException e) 
		{
			e.printStackTrace();
			logger.error(e.getMessage());
			IMessage message =  RFIDICMessages.getMessage(45860);
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getDescription());
		}
		catch (EncodingTypeNotSupportedException e) 
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// The connection is closed on success as well as failure; nothing is committed here.
			closeConnection();
		}
		return resources;
	}
	 
	 
	 private String getOptimizeQueryForPagination(String query, PaginationBean paginate) throws ImplementationException
	 {
		 StringBuffer strBuff = new StringBuffer();
		 try
		 {
			 RFIDICDataSource ds = DatasourceFactory.getConnection();
			 isDB2 = ds.getDatasouceFactory().isDB2();
			 strBuff.append(query);
	
			 // start is a 1-based row position, since both rownumber() and ROWNUM count from 1. A
			 // negative count removes the upper bound.
			 int start = paginate.getStart();
			 String sort_order = getSortingOrder(paginate.getSort_order());
			 // Only a null attribute falls back to RESOURCE_ID. Any other value must map to a
			 // known column, or getSortingAttribute throws.
			 String sort_attrib = paginate.getSort_attrib() != null? getSortingAttribute(paginate.getSort_attrib()):null;
		
			 if (isDB2)
			 {
				 // The three inserts each work on the growing buffer. First a column-listing
				 // wrapper goes before the query. Then the row-number column goes before the first
				 // " FROM", which is now the wrapper's own FROM. Last, an outer SELECT * FROM ( is
				 // put in front.
				 strBuff.insert(strBuff.indexOf("SELECT"), "SELECT RESOURCE_ID, RESOURCE_IDENTIFIER, RESOURCE_NAME, ENCODING_FORMAT FROM ( ");
				 strBuff.insert(strBuff.indexOf(" FROM"), ", rownumber() OVER (ORDER BY " + (sort_attrib==null ? "RESOURCE_ID" : sort_attrib.toUpperCase()) + " " + sort_order + ") AS ROW_NEXT");
				 strBuff.insert(strBuff.indexOf("SELECT"), "SELECT * FROM ( ");
				 if (paginate.getCount() > -1)
				 {
					 // Example: start 11 and count 10 keep ROW_NEXT 11 to 20. The two closing
					 // brackets end the derived table around the query and the outer SELECT * FROM
					 // (.
					 strBuff.append(")) AS RESOURCE_TEMP WHERE ROW_NEXT BETWEEN" + " " + start + " AND " + (start + paginate.getCount() - 1));
				 }
				 else
				 {
					 strBuff.append(")) AS RESOURCE_TEMP WHERE ROW_NEXT >= " + start);
				 }
			 }
			 
			 else
			 {
				 // ORDER BY sits inside the subquery, so ROWNUM is assigned after sorting. The
				 // ROWNUM limit is applied one level out, and the RNUM lower bound two levels out.
				 strBuff.append(" ORDER BY " + (sort_attrib==null ? "RESOURCE_ID" : sort_attrib.toUpperCase()) + " " + sort_order);
				 strBuff.insert(strBuff.indexOf("SELECT"), "SELECT * FROM (SELECT TEMPRES.*, ROWNUM RNUM FROM (");
				 if (paginate.getCount() > -1)
				 {
					 // Example: start 11 and count 10 give ROWNUM <= 20 and RNUM >= 11, which is
					 // rows 11 to 20.
					 strBuff.append(") TEMPRES WHERE ROWNUM <= " + (start + paginate.getCount() - 1) + " ) WHERE RNUM >= " + start);
				 }
				 else
				 {
					 strBuff.append(") TEMPRES ) WHERE RNUM >= " + start);
				 }
			}		 
		 }	
		 catch (DatabaseException e)
		 {
			 e.printStackTrace();
			 IMessage message =  RFIDICMessages.getMessage(45186);
			 throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		 }
		return strBuff.toString();
	}
	
	private IResource[] extractResources(List<Object[]> recordList) throws EncodingTypeNotSupportedException, ImplementationException
	{
		IResource[] resources = null;
		
		// Null or empty input returns null. Each row is read as ID, identifier, name, format.
		if(recordList != null && recordList.size() > 0)
		{	
			int noOfresourcesFetched = recordList.size();
			resources = new IResource[noOfresourcesFetched];
		
			for (int i = 0 ; i < noOfresourcesFetched ; i++)
			{
				Object[] row = recordList.get(i);
				// The tag family for the row's encoding format builds the concrete resource. An
				// unsupported format raises EncodingTypeNotSupportedException, and then no row of
				// this list is cached.
				resources[i] = TagFamilyFactory.getInstance().getTagFamily((String)row[3]).getResource((String)row[1], (String)row[3]);
				resources[i].setResourceID(DBUtil.toInt(row[0]));
				resources[i].setResourceIdentifier((String)row[1]);
				resources[i].setResourceName((String)row[2]);
				resources[i].setEncodingFormat((String)row[3]);
			}
			// Every fetched resource is cached, so listing queries also fill the cache used by the
			// getResource lookups.
			addResourceToCache(resources);
			return resources;
		}
		return resources;
	}

	private void closeConnection()
	{
		RFIDICDataSource ds = null;
		try 
		{
			// A DatabaseException from getting or closing the connection is only logged, so it
			// does not replace an exception already passing through the caller's finally block.
			ds = DatasourceFactory.getConnection();
			if(ds != null)
			{
				ds.close();
			}
		}
		catch(DatabaseException e)
		{
			logger.error(RFIDICMessages.getMessage(45459,e.getMessage()).getIdAndMessage());
		}
	}
	
	private String getSortingOrder(String sort_order)
	{
		// Anything other than DESC, including null or blank, sorts ascending.
		if (sort_order != null && "DESC".equalsIgnoreCase(sort_order.trim()))
			return "DESC";
		return "ASC";
	}
	
	private String getSortingAttribute(String sort_attrib) throws ImplementationException
	{
		// Maps the two accepted attribute URNs, ignoring case, to fixed column names, so only
		// those names reach the ORDER BY text. Any other value throws 45863.
		if ("urn:ibm:ts:SerialNumberManagement:ResourceName".equalsIgnoreCase(sort_attrib))
			return "RESOURCE_NAME";
		else if ("urn:ibm:ts:SerialNumberManagement:EncodingFormat".equalsIgnoreCase(sort_attrib))
			return "ENCODING_FORMAT";
		else
		{
			IMessage message = RFIDICMessages.getMessage(45863, sort_attrib);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}
	}
	
	
	 private void deleteResourceFromCache(String[] resourceNames)
	 {
		 ResourceCache resourceCache = ResourceCache.getResourceCache();
		 if (resourceCache!=null)
		 {
			 resourceCache.removeResource(resourceNames);
		 }
	 }


	/**
	 * This method is to delete the resource from the database.
	 * @param resourceNames
	 * @throws DeleteFailureException
	 * @throws ImplementationException
	 */
	@Override
	public void deleteResources(String[] resourceNames) throws DeleteFailureException, ImplementationException
	{	 
		// Upper-casing before building the set merges names that differ only in case; for example,
		// a, A and b become two names. The DELETE later binds this same array.
		Set set = new HashSet(Arrays.asList(convertCaseToUpper(resourceNames)));
		resourceNames = (String[]) set.toArray(new String[set.size()]);
		
		String resourceQuery = null;
		String resName = null;
		RFIDICDataSource source=null;
		try
		{
			//Converting the names to uppercase.
			resourceNames = this.convertCaseToUpper(resourceNames);
			List<FailedEntityType> failedList = new ArrayList<FailedEntityType>();
			source = DatasourceFactory.getConnection();
			PreparedStmtFactory psf = source.getPreparedStmtFactory();
			int noOfresourcesToDelete = resourceNames.length;
			List<String> resourceList = new ArrayList<String>(Arrays.asList(resourceNames));
			String resQuery ="SELECT RESOURCE_NAME FROM SERIALID.SID_RESOURCE WHERE RESOURCE_NAME IN (" + putQuestionMarks(noOfresourcesToDelete) + " ) ";					 
			ParametrizedQuery stmt = psf.createPreparedStatement(resQuery);
			// The first query finds which of the requested names exist.
			List<Object[]> recordList = (List<Object[]>)stmt.run(new ArrayListHandler(), (Object[])resourceNames);	
			
			List<String> existingResource = new ArrayList<String>();
			FailedEntityType failedEntityType;
		
			// A row count equal to the number of distinct names means all of them exist. Otherwise
			// each returned name is removed from resourceList, leaving only the missing ones.
			if(recordList.size() != noOfresourcesToDelete)
			{
				Iterator<Object[]> iter = recordList.iterator();
				while(iter.hasNext())
				{	
					resName = (String)iter.next()[0];
					existingResource.add(resName);
					
					// So the list has resources which does not exist.
					resourceList.remove(resName);
				}
				for(int i=0; i<resourceList.size(); i++)
				{
					failedEntityType = new FailedEntityType();
					failedEntityType.setDescription(RFIDICMessages.getMessage(145867).getIdAndMessage());
					// Reason code 1 marks a name with no resource row.
					failedEntityType.setReasonCode("1");
					// Only this is not existing
					failedEntityType.setName(resourceList.get(i));
					failedList.add(failedEntityType);
				}	
			}	
			else
			{
				existingResource = Arrays.asList(resourceNames);
			}
			if(existingResource.size() != 0)
			{
				// Second check: a resource still referenced by rows in SERIALID.SID_RULE is
				// reported instead of deleted.
				resQuery = "SELECT RES.RESOURCE_NAME, RUL.RULE_NAME FROM SERIALID.SID_RESOURCE RES, SERIALID.SID_RULE RUL WHERE RES.RESOURCE_NAME IN (" + putQuestionMarks(existingResource.size()) + " ) AND RES.RESOURCE_ID = RUL.RESOURCE_ID";
				stmt = psf.createPreparedStatement(resQuery);
				recordList = (List<Object[]>)stmt.run(new ArrayListHandler(), existingResource.toArray(new String[0]));
				List<String> associatedRules = null;
				Map<String, List<String>> map = new HashMap<String, List<String>>();
				Iterator<Object[]> iter = recordList.iterator();
				while(iter.hasNext())
				{
					Object[] col = iter.next();
					// Groups rule names by resource name; for example, rows (R, X) and (R, Y) give
					// R -> [X, Y].
					if(!map.containsKey(col[0]))
					{
						associatedRules = new ArrayList<String>();
					}
					else
					{
						associatedRules = map.get(col[0]);
					}
					associatedRules.add((String)col[1]);
					map.put((String)col[0], associatedRules);
				}
				if(recordList.size() > 0)
				{
					Iterator i = map.keySet().iterator();	
					while(i.hasNext())
					{
						resName = (String) i.next();
						failedEntityType = new FailedEntityType();
						failedEntityType.setDescription(RFIDICMessages.getMessage(145869, map.get(resName)).getIdAndMessage());
						// Reason code 2 marks a resource that still has rules, and the message
						// carries its rule list.
						failedEntityType.setReasonCode("2");
						failedEntityType.setName(resName);
						failedList.add(failedEntityType);
					}
				}
			}
			
			// Any failure, missing or in use, rejects the whole request before the DELETE, so
			// nothing is removed.
			if(failedList.size() > 0)
			{	
				FailedEntityType[] errorDetailArray = new FailedEntityType[failedList.size()];
				
				for(int i=0 ; i<failedList.size() ; i++)
				{
					errorDetailArray[i] = failedList.get(i);
				}
				
				IMessage message =  RFIDICMessages.getMessage(45867);
				logger.error(message.getIdAndMessage());
				throw new DeleteFailureException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion(), errorDetailArray);
			}
			
			// At this point every name exists and has no rules, so all noOfresourcesToDelete names
			// are deleted in one statement.
			resourceQuery = "DELETE FROM SERIALID.SID_RESOURCE WHERE RESOURCE_NAME IN ( " + putQuestionMarks(noOfresourcesToDelete) + " ) ";
			resourceNames = this.convertCaseToUpper(resourceNames);
			stmt = psf.createPreparedStatement(resourceQuery);
			stmt.update((Object[])resourceNames);
			
			// Cache entries are removed before the commit. A later getResource miss reads the row
			// from the database again.
			deleteResourceFromCache(resourceNames);
			
			// Commit the whole thing of resoruce deletion.
			source.commit();	
		} 
		catch (DatabaseException e)
		{
			logger.error(RFIDICMessages.getMessage(45158).getIdAndMessage());
			throw new ImplementationException(RFIDICMessages.getMessage(45158).getIdAndMessage(), RFIDICMessages.getMessage(45158).getDescription(), RFIDICMessages.getMessage(45158).getSuggestion());
		}
		finally 
		{
			// Abort and close run on every path, including success and DeleteFailureException.
			abortTransaction();
			closeConnection();
		}
	}
	
	/**
	 * This method is to update the resource.
	 * @param resourceName
	 * @param new_resourceName
	 * @param encodingFormat
	 * @throws UpdateResourceFailureException
	 * @throws ResourceNotFoundException
	 * @throws ImplementationException
	 */
	@Override
	public void updateResource(String resourceName, String new_resourceName, String encodingFormat) throws UpdateResourceFailureException, ResourceNotFoundException, ImplementationException
	{
		IResource resource = null;
		RFIDICDataSource ds = null;
		
		try
		{
			ds = DatasourceFactory.getConnection();
			// Throws ResourceNotFoundException if the current name is unknown. The returned
			// resource supplies the ID and current format used below.
			resource = getResource(resourceName);
			
			String res_name = null, enc_format = null;
			// A rename is attempted only for a non-blank new name that differs from the old one
			// ignoring case. Otherwise res_name stays null and the name is left as it is.
			if (new_resourceName!=null && !"".equals(new_resourceName.trim()) && !resourceName.equalsIgnoreCase(new_resourceName))
			{
				//IGNORE THE EXCEPTION AND CONTINUE.
				IResource resourceWithNewName = null;
				try
				{
					// The new name must not exist yet. Not found is the expected case, so that
					// exception is swallowed, and a resource that is found fails with 45187.
					resourceWithNewName = getResource(new_resourceName);
				}
				//KEEP EMPTY CATCH BLOCK.
				catch (ResourceNotFoundException e) {}
				
				if (resourceWithNewName != null)
				{
					IMessage message = RFIDICMessages.getMessage(45187, new Object[] {resourceName, new_resourceName});
					logger.error(message.getIdAndMessage());
					throw new UpdateResourceFailureException(message.getIdAndMessage(), message.getDescription() , message.getSuggestion());
				}
				res_name = new_resourceName;
			}
			
			if (encodingFormat!=null && !"".equals(encodingFormat.trim()))
			{
				String[] equivalentEncodingTypes = null;
				boolean isAllowed = false;
				try
				{
					 // The allowed formats are those the current format's tag family lists as
					 // equivalent to it.
					 equivalentEncodingTypes = TagFamilyFactory.getInstance().getTagFamily(resource.getEncodingFormat()).getEquivalentEncoding(resource.getEncodingFormat());
				}
				catch (Exception e)
				{
					//Ignore
				}
	
				int length = equivalentEncodingTypes.length;
				for (int i=0; i<length; i++)
				{
					// The match ignores case, and the chosen format is upper-cased later when
					// written.
					if (equivalentEncodingTypes[i].equalsIgnoreCase(encodingFormat))
					{	
						//Match found.
						isAllowed = true;
						break;
					}
				}
				if (isAllowed)
				{
					enc_format = encodingFormat;
				}
				else
				{
					/* Return error saying, cannot change the encoding format, 
					 * as the input encoding format is not in the same family of given encoding format.
					 */
					IMessage message = RFIDICMessages.getMessage(46010);
					logger.error(message.getIdAndMessage());
					throw new UpdateResourceFailureException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
				}		
			}
			// The UPDATE runs only when something changes; the commit runs either way.
			if (res_name != null || enc_format != null)
				updateResource(resource.getResourceID(), res_name, enc_format);
			ds.commit();
			// The cache entry is dropped under the old name after the commit, so a later lookup by
			// that name reads the row from the database.
			deleteResourceFromCache(new String[]{resourceName});
		}
		catch (DatabaseException e)
		{
			IMessage message = RFIDICMessages.getMessage(45188);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		} 
		finally 
		{
			abortTransaction();
			closeConnection();
		}
	}
	
	/**
	 * Builds the SET clause from the non-null values only, with a comma only when both are given.
	 * For example, both given produce "SET RESOURCE_NAME = ? , ENCODING_FORMAT = ? , ENCODING_TYPE = ?
	 * WHERE RESOURCE_ID = ?".
	 */
	private void updateResource(int res_id, String res_name, String enc_format) throws DatabaseException 
	{
		List<Object> list = new ArrayList<Object>();
		StringBuffer strBuf = new StringBuffer();
		boolean isFirst = true;
		strBuf.append("UPDATE SERIALID.SID_RESOURCE SET");
		if (res_name!=null)
		{
			strBuf.append(" RESOURCE_NAME = ?");
			list.add(res_name.toUpperCase());
			isFirst = false;
		}
		if (enc_format!=null)
		{
			if (!isFirst)
			{
				strBuf.append(" ,");
			}
			strBuf.append(" ENCODING_FORMAT = ? , ENCODING_TYPE = ?");
			list.add(enc_format.toUpperCase());
			// The encoding ID is looked up by the upper-cased name, giving 0 for a name not in
			// ENCODINGTYPE. It is bound after the format, matching the SET order.
			list.add(new Integer(getEncodingId(enc_format.toUpperCase())));
		}
		
		strBuf.append(" WHERE RESOURCE_ID = ?");
		// The ID is always the last parameter, matching WHERE RESOURCE_ID = ? at the end of the
		// statement.
		list.add(new Integer(res_id));
		
		String sql = strBuf.toString();
		
		RFIDICDataSource ds = DatasourceFactory.getConnection();
		PreparedStmtFactory psf = ds.getPreparedStmtFactory();
		ParametrizedQuery pstmt = psf.createPreparedStatement(sql);
		
		// The SQL is logged only when debug logging is enabled.
		if (logger.isDebugEnabled())
		logger.debug(RFIDICMessages.getMessage(21396085, pstmt.getSQL()).getIdAndMessage());
		
		Object[] params = list.toArray();
		pstmt.update(params);
	}
	
	private void abortTransaction()
	{
		RFIDICDataSource ds = null;
		try
		{
			ds = DatasourceFactory.getConnection();
			// Aborts pending work on the data source returned by DatasourceFactory. A
			// DatabaseException here is only logged, so the callers' finally blocks still go on to
			// closeConnection.
			ds.abort();
		} 
		catch (DatabaseException e)
		{
			logger.error(RFIDICMessages.getMessage(45458, e.getMessage()).getIdAndMessage());
		}
	}

}
