package com.bridenix.ui.filebrowser;

/**
 * Hands the listener of whoever opens the FileBrowser on to it (the browser is created by class).
 */
public class FileBrowserManager {

    private static FileBrowserManager instance = null;

    private IFileBrowserListener fileBrowserListener = null;

    public static synchronized FileBrowserManager getInstance() {
        if (instance == null) {
            instance = new FileBrowserManager();
        }
        return instance;
    }

    public void setFileBrowserListener(IFileBrowserListener listener) {
        fileBrowserListener = listener;
    }

    public IFileBrowserListener getFileBrowserListener() {
        return fileBrowserListener;
    }
}
