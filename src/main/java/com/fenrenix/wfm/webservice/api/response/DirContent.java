package com.fenrenix.wfm.webservice.api.response;

import com.fenrenix.wfm.webservice.api.response.uifile.UiFile;

/**
 * DTO for sending the content of a directory to the UI:
 * its files and their indexes in each sort order
 *
 */
public class DirContent {

	private UiFile[] files;
	private Integer[] indexesByName;
	private Integer[] indexesByNameReversed;
	private Integer[] indexesBySize;
	private Integer[] indexesBySizeReversed;
	private Integer[] indexesByDate;
	private Integer[] indexesByDateReversed;

	public DirContent(UiFile[] files, Integer[] indexesByName, Integer[] indexesByNameReversed,
			Integer[] indexesBySize, Integer[] indexesBySizeReversed,
			Integer[] indexesByDate, Integer[] indexesByDateReversed) {
		this.files = files;
		this.indexesByName = indexesByName;
		this.indexesByNameReversed = indexesByNameReversed;
		this.indexesBySize = indexesBySize;
		this.indexesBySizeReversed = indexesBySizeReversed;
		this.indexesByDate = indexesByDate;
		this.indexesByDateReversed = indexesByDateReversed;
	}

}
