package com.fenrenix.wfm.webservice.api.response.uifile;

import java.util.Comparator;

/**
 * Helper class to compare {@link UiFile} objects
 *
 */
public class UiFileNameComparator implements Comparator<Integer>{
	
	private UiFile[] files;
	private boolean isAscending;
	private int property;

	/**
	 * @param files - the files used in the comparison
	 * @param isAscending true to sort files in ascending order
	 * @param property should be one of (NAME, SIZE, DATE)
	 */
	public UiFileNameComparator(UiFile[] files, boolean isAscending, int property) {
		this.files = files;
		this.isAscending = isAscending;
		this.property = property;
	}
	
	public UiFileNameComparator(UiFile[] files) {
		this(files, true, UiFile.NAME);
	}

	/**
	 * Sorts indexes into files rather than the files themselves; each index must lie within the
	 * array.
	 */
	@Override
	public int compare(Integer firstIndex, Integer secondIndex) {
		UiFile first = this.files[firstIndex];
		UiFile second = this.files[secondIndex];
		
		int multiplier = isAscending ? 1 : -1;	
		// Negating the whole result also reverses the directory-first rule, so descending order
		// lists files before directories.
		return first.compareTo(second, property) * multiplier;
	}

}
