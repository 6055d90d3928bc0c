/*
 * Shows a title and a page that come in as fragment arguments: it inflates a layout holding a text
 * view and a web view, and fills both once the view exists.
 */
package com.bridenix.ui.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bridenix.R;

/**
 * Shows a title and a page (e.g. the terms and conditions asset), both given as arguments.
 */
public class WebViewer extends Fragment {

    public static final String WEB_VIEWER_TITLE_PARAM = "web_viewer_title";
    public static final String WEB_VIEWER_FILE_PARAM = "web_viewer_file";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shellsafe_web_viewer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // requireArguments throws IllegalStateException when no arguments were set; the file
        // argument goes to the web view as a URL.
        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.webViewerTitleTextView)).setText(args.getString(WEB_VIEWER_TITLE_PARAM));
        ((WebView) view.findViewById(R.id.webViewerWebView)).loadUrl(args.getString(WEB_VIEWER_FILE_PARAM));
    }
}
