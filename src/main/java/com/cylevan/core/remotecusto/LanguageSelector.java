package com.cylevan.core.remotecusto;

import java.util.Vector;

/**
 * Interface to be implemented by classes that needs to offer to the user the
 * option to download the language from the server some of the languages available at first.
 */
public interface LanguageSelector {

    /**
	 * Called when downloaded the remote customization document. Allows to
	 * display one of the available languages form the Document.   
	 * 
	 * @param languageList Vector with the available languages
	 */
	void selectLanguageFile(Vector languageList);

	/**
	 * Takes no list, unlike selectLanguageFile, so any skin choices come from the implementer's
	 * own state.
	 */
	void showSkinSelection();
	
}
