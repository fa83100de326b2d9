package com.elvilix.remotebuildmanager;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 *  Collects the files in a directory tree whose names end with one of the given extensions.
 */
class  FileTraversal {
	String[] extList;

	FileTraversal(String[] ext){
		super();
		extList = ext;
	}

	public File[] getFileList(){
		// Files come back in the order traverse found them.
		File[] fArray = new File[foundFiles.size()];
		foundFiles.toArray(fArray);
		return fArray;
	}

	// the public traverse() method takes a root directory and calls
	// onDirectory() for each directory and onFile() for each file in the tree.
	public final void traverse(File f) throws IOException {
		if (f.isDirectory()) {
			onDirectory(f);
			File[] files = f.listFiles();
			// listFiles returns null for a directory it cannot read, which is skipped.
			if (files != null)
			for (File file : files) {
				traverse(file);
			}
		}
		else
			onFile(f);
	}


	public void onFile(File f) {
		// an empty extension list accepts every file
		if (extList.length == 0) {
			foundFiles.add(f);
			return;
		}
		for (int i=0; i<extList.length; i++) {
			// A file matching several extensions is added once.
			if(f.getName().endsWith(extList[i])) {
				foundFiles.add(f);
				break;
			}
		}

	}

	// Subclasses override one or both of these methods to do their thing.
	@SuppressWarnings("unused")
	public void onDirectory(File d) {
	}
	Vector foundFiles = new Vector();

}
