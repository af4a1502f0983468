package com.mivotor.assist.sdk.web;

/**
 * A WebView input element listener
 *
 */
public interface WebViewInputElementsListener {
    /**
     * Called when the input elements on the web view have changed.
     *
     * @param inputElements - a web view input elements json
     */
    void onNewInputElements(final String inputElements);

    /**
     * Called when an input element has changed
     *
     * @param inputElementDescriptor - the descriptor for the element that changed
     */
    void onInputElementChanged(final String inputElementDescriptor);

    /**
     * Called when a web view input element has been clicked
     *
     * @param inputElementDescriptor - the descriptor for the element that was clicked on
     */
    void onInputElementClicked(final String inputElementDescriptor, final int x, final int y);


    /**
     * Called when there are no input elements on the page
     */

    void onNoInputElements();

    /**
     * Called when the web page was unloaded.
     */
    void onPageUnloaded();

}
