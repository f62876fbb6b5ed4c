/*
 * Appends MBean attribute data to CSV files, one file per MBean name under a directory for each
 * instance and node. For every response map it first gathers the union of attribute names across
 * all of that map's entries. Then, for each entry, it builds a row whose attribute columns follow
 * that union's iteration order and writes it, adding a header only when the file is new. The
 * header set and row values are instance fields, and the file writing runs inside a lock on the
 * class.
 */
package com.ibm.team.serviceability.mxbean.datacollection.util;

import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.parser.ParseException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class CSVGenerator {
	private String FILE_DEST;
	private String directoryName = null;
	private String headerInfo;
	private Object headerInfoArray[];
	private String row = null;
	private Object rowArray[];
	private Set<String> headerSet = null;
	private final Logger logger = Logger.getLogger(CSVGenerator.class.getName());
	
	/**
	 * Only a failure to create the top-level directory escapes as IOException; later IO and parse
	 * failures are caught below and logged. A map with no entries makes the whole call return, so
	 * any later maps are skipped.
	 */
	public void generateCSV(String csvFileLocation, String mbeanFileName, List<ObjectMap> responseMap , String clmInstanceName) throws IOException{
		FILE_DEST = csvFileLocation;
		File directory = new File(FILE_DEST);
		
		logger.log(Level.INFO, mbeanFileName + ": Start writing ...");
		if (!directory.exists()){
			// mkdirs returns false when the directory already exists, for example if another
			// thread made it meanwhile; the isDirectory check accepts that case.
			if(!directory.mkdirs() && !directory.isDirectory())
				throw new IOException("Cannot create the directory '" + directory + "'.");
		}
		try {
			for (int i = 0; i < responseMap.size(); i++) {	
				// The header set is rebuilt for each map, so a map's rows use only the union of
				// its own entries' attribute names.
				headerSet = new HashSet<>();
				boolean dataExists = false;
				for(final String map : responseMap.get(i).keySet()) {
					dataExists = true;
					// Each value is rendered to text and parsed as JSON into a bean description.
					BeanDetailedDescription beanDetail = JsonParser.DEFAULT.parse(responseMap.get(i).get(map).toString(), BeanDetailedDescription.class);
					String set =  beanDetail.getAttrMap().keySet().toString();
					// The key set prints as "[a, b]"; the split drops the space after each comma.
					String setArray[] = set.replace("[", "").replace("]", "").split(",\\s*");
					Set<String> tempSet = new HashSet<String>(Arrays.asList(setArray));
					headerSet.addAll(tempSet);
				}
				if(!dataExists){
					logger.log(Level.INFO, mbeanFileName + ": No data exist. Returning.");
					return;
				}
				for(final String map : responseMap.get(i).keySet()) {
					String attrList = null;
					BeanDetailedDescription beanDetail = JsonParser.DEFAULT.parse(responseMap.get(i).get(map).toString(), BeanDetailedDescription.class);
					// row, headerInfo and rowArray are instance fields, and tasks of several
					// servers may write one file, so this block keeps concurrent calls apart.
					synchronized(CSVGenerator.class){
						boolean addHeader = false;
						row=null;
						headerInfo = null;
						// The path uses the node id before the empty-to-NA replacement below, so
						// that replacement only affects the row.
						directoryName = FILE_DEST  + "/" + clmInstanceName + "/" + beanDetail.getNodeId();
						directory = new File(directoryName);
						if (!directory.exists()){
							if(!directory.mkdirs())
								throw new IOException("Cannot create the directory '" + directory + "'.");
						}

						File file = new File(directoryName + "/" + mbeanFileName +".csv");
						// The new-file test must come before the RandomAccessFile opens the file
						// in rw mode, because opening it that way creates the file.
						if(!file.exists()){
							addHeader = true;
						}							
						RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
						FileWriter fileWriter = new FileWriter(file , true);
						CSVPrinter csvPrinter = new CSVPrinter(fileWriter, CSVFormat.DEFAULT);
						
						// Five fixed columns precede the attributes, and the fifth of them holds
						// clmInstanceName.
						headerInfo = "ObjectName,HostName,ContextRoot,NodeId,KibanaIndex," + String.join(",", headerSet);
						headerInfoArray = headerInfo.split(",");
						// Row values are joined with "\"," and split on it again before printing
						for(final String column : headerSet) {
							if(beanDetail.getAttrMap().containsKey(column.trim())){
								if(attrList == null){
									if(null == beanDetail.getAttrMap().get(column.trim())){
										attrList = "NA";
									}
									else if(beanDetail.getAttrMap().get(column.trim()).toString().isEmpty()){
										attrList = beanDetail.getAttrMap().get(column.trim()) + "NA";
									}else{
										attrList = beanDetail.getAttrMap().get(column.trim()).toString();
									}

								}
								else{
									if(null == beanDetail.getAttrMap().get(column.trim())){
										attrList = attrList + "\",NA";
									}
									else if(beanDetail.getAttrMap().get(column.trim()).toString().isEmpty()){
										attrList = attrList + "\",NA";
									}else{
										attrList = attrList + "\"," + beanDetail.getAttrMap().get(column.trim());
									}
								}	
							} else{
								if(attrList == null){
									attrList = "NA";
								} else{
									attrList = attrList + "\",NA";
								}
							}
						}						
						if(beanDetail.getContextRoot().isEmpty()){
							beanDetail.setContextRoot("NA");
						}
						if(beanDetail.getNodeId().isEmpty()){
							beanDetail.setNodeId("NA");
						}
						// Commas in the object name become semicolons, so type=A,name=B is written
						// as type=A;name=B and stays one field.
						row =  beanDetail.getObjectName().toString().replace(",", ";") + "\","
								+ beanDetail.getHostName() + "\","
								+ beanDetail.getContextRoot() + "\","
								+ beanDetail.getNodeId() + "\","
								+ clmInstanceName + "\","
								+ attrList;
					
						// The header is written only on the first write to a new file, so an
						// existing file keeps its first header.
						if(addHeader){
							addHeader = false;
							csvPrinter.printRecord(headerInfoArray);
						}
						try{
							rowArray = row.split("\",");	
						} catch(NullPointerException e){
							logger.log(Level.SEVERE, "" + e);
						}
						
						csvPrinter.printRecord(rowArray);

					
						fileWriter.close();
						csvPrinter.close();
						randomAccessFile.close();
					}
				}
			}
		} catch (IOException | ParseException e) {
			// Errors are logged rather than rethrown, so the Done message is still logged.
			logger.log(Level.SEVERE, mbeanFileName + ": Exception : " + e);
		}
		logger.log(Level.INFO, mbeanFileName + ": Done writing ...");
	}
}
