/*
 * A reading position in one book, from paragraph to character, with page counts.
 */
package com.dormezo.reader.data;

public class LeReadProgress {
	public String bookFilename = "";
	public int paragraphIndex = 0;
	public int elementIndex = 0;
	public int charIndex = 0;
	public int curPageIndex = 0;
	public int totalPageCount = 1;
	public String curProgress = "";
}
