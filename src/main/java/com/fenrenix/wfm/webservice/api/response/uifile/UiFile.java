package com.fenrenix.wfm.webservice.api.response.uifile;

import java.io.File;

/**
 * Class to represent a file or directory as it will be visualized in the UI.
 *
 */
public class UiFile {
	
	/**
	 * Type codes held in type; isDir compares against DIR.
	 */
	public static int DIR = 2;
	public static int FILE = 1;
	
	/**
	 * Sort keys for compareTo; any value other than NAME or SIZE sorts by date.
	 */
	public static final int NAME = 1;
	public static final int SIZE = 2;
	public static final int DATE = 4;
	
	private String name;
	private String extension; // dir extension is empty
	private long dataSizeInBytes;
	private String dataSizeUnit = "B";
	private double dataSize;	// dir size is 1 (arbitrary)
	private int type;
	private long date;
	
	private UiFile(int type, String name, long date) {
		// Directories get an empty extension and a size of 1 byte.
		this(type, name, date, "", 1);
	}
	
	private UiFile(int type, String name, long date, String extension, long size) {
		this.type = type;
		this.name = name;
		this.extension = extension;
		this.dataSizeInBytes = size;
		// dataSize stays in bytes until roundToHighestUnit rescales it.
		this.dataSize = size;
		this.date = date;
	}
	
	public void roundToHighestUnit() {
		int currentSizeRound = 1000000000;
		
		// Steps down by 1000 until the size divides to non-zero, giving the largest fitting unit:
		// 2,500,000 bytes stops at 1,000,000, which is 2.5 MB. Sizes of 1000 GB and over stay in
		// GB.
		while (currentSizeRound != 0 && this.dataSizeInBytes / currentSizeRound == 0)
			currentSizeRound /= 1000;
		
		if (currentSizeRound == 0 || currentSizeRound == 1) {
			this.dataSizeUnit = "B";
		}
		else if (currentSizeRound == 1000) {
			this.dataSizeUnit = "KB";
		}
		else if (currentSizeRound == 1000000) {
			this.dataSizeUnit = "MB";
		}
		else if (currentSizeRound == 1000000000) {
			this.dataSizeUnit = "GB";
		}
		
		// Zero bytes runs the divisor down to 0, so 1 is used instead to avoid dividing by zero.
		this.dataSize = this.dataSizeInBytes * 1D / (1D * (currentSizeRound == 0 ? 1 : currentSizeRound));
	}
	
	public boolean isDir() {
		return this.type == DIR;
	}
	
	/**
	 * Compares lower-cased name plus extension, so case is ignored. Skipping the shared prefix
	 * gives the same result as comparing the whole strings.
	 */
	public int compareNameTo(UiFile other) {
		// build the strings to compare
		StringBuilder strThisSb = new StringBuilder(this.name.toLowerCase()); 
		StringBuilder strOtherSb = new StringBuilder(other.name.toLowerCase());
		
		if (!this.extension.isEmpty()) {
			strThisSb.append(".");
			strThisSb.append(this.extension.toLowerCase());
		}
		
		if (!other.extension.isEmpty()) {
			strOtherSb.append(".");
			strOtherSb.append(other.extension.toLowerCase());
		}
		
		String strThis = strThisSb.toString();
		String strOther = strOtherSb.toString();
		
		// now compare
		int matchedCharCount = sharedPartLengthFromStart(strThis, strOther);
		
		return strThis.substring(matchedCharCount).compareTo(strOther.substring(matchedCharCount));
	}
	
	public int compareSizeTo(UiFile other) {
		// we want to compare the original dataSizeInBytes to the other dataSizeInBytes
		long comparison =  this.dataSizeInBytes - other.dataSizeInBytes;
		
		// Returns only -1, 0 or 1.
		if (comparison < 0)
			return -1;
		else if (comparison == 0)
			return 0;
		else
			return 1;
	}
	
	public int compareDateTo(UiFile other) {
		long comparison = this.date - other.date;
		
		if (comparison < 0)
			return -1;
		else if (comparison == 0)
			return 0;
		else
			return 1;
	}
	
	/**
	 * Compares <code>other</code> to <code>this</code>
	 * 
	 * @param other
	 * @param property The property to compare by
	 * @return Determines which of the compared Files should come first
	 */
	public int compareTo(UiFile other, int property) {
		// dirs come before files
		if (this.isDir() && !other.isDir())
			return -1;
		else if (!this.isDir() && other.isDir())
			return 1;
		
		// apply comparison to the appropriate property
		if (property == NAME)
			return compareNameTo(other);
		else if (property == SIZE)
			return compareSizeTo(other);
		else
			return compareDateTo(other);
	}
	
	// return number of chars starting from the left that match
	private int sharedPartLengthFromStart(String first, String second) {
		String shorterString = first.length() < second.length() ? first : second;
		
		int i = 0;
		for (; i < shorterString.length(); i++) {
			if (first.charAt(i) != second.charAt(i))
				return i;
		}
			
		return i;
	}
	
	@Override
	public String toString() {
		StringBuilder outputSb = new StringBuilder("type=");
		// Any type other than DIR prints as FILE.
		outputSb.append(this.type == DIR ? "DIR" : "FILE");
		outputSb.append("\t");
		outputSb.append("name=");
		outputSb.append(this.name);
		outputSb.append("\t");
		outputSb.append("dataSizeInBytes=");
		outputSb.append(this.dataSizeInBytes);
		outputSb.append("\t");
		outputSb.append("dataSize=");
		outputSb.append(this.dataSize);
		outputSb.append("\t");
		outputSb.append("dataUnit=");
		outputSb.append(this.dataSizeUnit);
		
		return outputSb.toString();
	}

	
	public static class UiFileFactory {
		
		public UiFileFactory() {}
		
		/**
		 * Builds a new instance of a {@link UiFile}
		 * 
		 * @param file - the directory used for the UiFile
		 * @return A new UiFile object
		 */
		public UiFile buildDir(File file) {
			return new UiFile(DIR, file.getName(), file.lastModified());
		}
		
		/**
		 * Builds a new instance of a {@link UiFile}
		 * 
		 * @param file - the file used for the UiFile
		 * @return A new UiFile object
		 */
		public UiFile buildFile(File file) {
			String name = file.getName();
			int lastIndexOfDotChar = name.lastIndexOf('.');
			
			String uiFileName = getUiFileName(name, lastIndexOfDotChar);
			String uiFileExtension = getUiFileExtension(name, lastIndexOfDotChar);
			
			// A trailing dot, as in "notes.", gives no extension, so the dot is put back on the
			// name.
			if (uiFileExtension.length() == 0 && lastIndexOfDotChar > 0)
				uiFileName = uiFileName + ".";
			
			return new UiFile(FILE, uiFileName, file.lastModified(), uiFileExtension, file.length());
		}
		
		// returns everything up to the last '.' char
		private String getUiFileName(String fileName, int lastIndexOfDotChar) {
			return lastIndexOfDotChar > 0 ? fileName.substring(0, lastIndexOfDotChar) : fileName;
		}
		
		// get extension ('' if no extension)
		private String getUiFileExtension(String fileName, int lastIndexOfDotChar) {
			// A dot at index 0, as in ".bashrc", or at the end gives no extension.
			if (lastIndexOfDotChar <= 0 || lastIndexOfDotChar == fileName.length()-1)
				return "";
			else
				return fileName.substring(lastIndexOfDotChar+1, fileName.length());
		}
		
	}

}
