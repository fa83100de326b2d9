package com.elvilix.remotebuildmanager;

import java.io.File;

/**
 *  Finds files in a directory tree by extension.
 */
public class IOUtils {

	

	public static File[] getMatchingFiles(String directoryPath, String[] extensions) {

		FileTraversal et = new FileTraversal(extensions);

		try
		{
			// Any exception stops the traversal silently, and the files found so far are still
			// returned.
			et.traverse(new File(directoryPath));
		} catch (Exception e)
		{
		}
		return et.getFileList();
	}




}
