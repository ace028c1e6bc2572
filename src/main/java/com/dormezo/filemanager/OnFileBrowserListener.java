/*
 * Callbacks a file browser sends when a directory or file is tapped.
 */
package com.dormezo.filemanager;

public interface OnFileBrowserListener {

    public void onDirItemClick(String path);

    public void onFileItemClick(String filename, String path, boolean ischecked,int book_count);
}
