package com.mivotor.assist.sdk.window.document.handlers;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.window.document.DataUriDocument;
import com.mivotor.assist.sdk.window.document.DataUriImage;
import com.mivotor.assist.sdk.window.document.DataUriPdf;
import com.mivotor.assist.sdk.window.document.UrlDocument;
import com.mivotor.assist.sdk.window.document.UrlImage;
import com.mivotor.assist.sdk.window.document.UrlPdf;
import com.mivotor.assist.sdk.window.document.WebLink;

/**
 * Maps a pushed url or content type to the concrete document class that will display it.
 */
public class DocumentFactory {

    /**
     * <p>
     * Creates the appropriate document for the given url, based on its
     * file extension. Urls without a known extension become web links.
     * </p>
     * @return A Document for the given url
     */
    public static UrlDocument getDocumentFromURL(AssistSharedDocumentViewConstraints viewConstraints,
                                                           AssistOverlayManager assistOverlayManager,
                                                           String url) {
        UrlDocument document;

        // PDF is checked before image. Each match is a case-sensitive suffix test on the whole
        // url, query string included.
        if (endsWithOneOf(UrlPdf.EXTENSIONS, url)) {
            document = new UrlPdf(assistOverlayManager, viewConstraints);
        } else if (endsWithOneOf(UrlImage.EXTENSIONS, url)) {
            document = new UrlImage(assistOverlayManager, viewConstraints);
        } else {
            // Never returns null: any url that matches no extension becomes a WebLink.
            document = new WebLink(assistOverlayManager, viewConstraints);
        }
        return document;
    }

    /**
     * <p>
     * Creates the appropriate document for the given content type.
     * </p>
     * @return A Document for the given content type, or null if the
     * content type is not supported
     */
    public static DataUriDocument getDocumentFromContentType(AssistSharedDocumentViewConstraints viewConstraints,
                                                             AssistOverlayManager assistOverlayManager,
                                                             String url) {
        DataUriDocument document = null;

        // The url parameter holds a content type here. It must equal one entry exactly, ignoring
        // case, or the result is null.
        if (isOneOf(DataUriPdf.CONTENT_TYPES, url)) {
            document = new DataUriPdf(assistOverlayManager, viewConstraints);
        } else if (isOneOf(DataUriImage.CONTENT_TYPES, url)) {
            document = new DataUriImage(assistOverlayManager, viewConstraints);
        }

        return document;
    }

    private static boolean isOneOf(String[] conentTypeMatches, String url) {
        for (String contentType : conentTypeMatches) {
            if (contentType.equalsIgnoreCase(url)) {
                return true;
            }
        }
        return false;
    }

    private static boolean endsWithOneOf(String[] extensionMatches, String url) {
        for (String extension : extensionMatches) {
            if (url.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
