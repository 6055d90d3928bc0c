package com.bridenix.ui.filebrowser;

/**
 * Who opens the FileBrowser (through FileBrowserManager) and gets the file or folder chosen.
 */
public interface IFileBrowserListener {

    enum FILE_BROWSER_TYPE {
        /** A file is chosen; folders are only browsed. */
        FILE_BROWSER_TYPE_FILE,
        /** The folder shown is chosen. */
        FILE_BROWSER_TYPE_FOLDER
    }

    FILE_BROWSER_TYPE getFileBrowserType();

    /** The folder to start in, or null for the storage root. */
    String getDefaultPath();

    /** Whether the chosen path may be taken; false keeps the browser open. */
    Boolean onFilePathValidate(String absolutePath, String name);

    /** The path chosen and accepted; the browser closes after this. */
    void onFilePathSelected(String absolutePath, String name);
}
