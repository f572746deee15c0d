/*
 * Loads the customization XML packaged as a raw resource, parses it with a namespace-aware SAX
 * parser into a RemoteCustoHandler, and installs the parsed result as the shared
 * AndroidRemoteCustoHandler config. It then copies the document and graphics versions into the
 * selected sync profile when they differ from what the profile holds. Parse and I/O errors are
 * printed, not thrown.
 */
package com.welrotec.pcb.democenter.customization;

import android.content.Context;

import com.welrotec.pcb.democenter.R;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.cylevan.core.remotecusto.RemoteCustoHandler;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class LocalCustomizationHandler
{
    private Context activity;

    public LocalCustomizationHandler(Context activity)
    {
        this.activity = activity;
    }

    public boolean loadLocalCustomization(String fileId)
    {
        RemoteCustoHandler rcHandler = null;
        InputStream is = null;

        try {
          is = loadFromPackage(fileId);
          SAXParserFactory spf = SAXParserFactory.newInstance();
          spf.setNamespaceAware(true);
          SAXParser sp = spf.newSAXParser();
          XMLReader xr = sp.getXMLReader();
          rcHandler = new RemoteCustoHandler();
          xr.setContentHandler(rcHandler);
          
          xr.parse(new InputSource(is));

        } catch (FactoryConfigurationError e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether parsing succeeded or not, and a failed close is only
            // printed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The handler is created just before parsing, so false is returned only when opening the
        // resource or creating the parser failed; a parse error after that point still reaches
        // setConfig with whatever the handler holds.
        if (rcHandler == null) {
            return false;
        }

        // getResponse must return an RConf here, or the cast throws ClassCastException.
        AndroidRemoteCustoHandler.setConfig((RConf) rcHandler.getResponse());

                
        SyncProfile profile = AndroidProfileStorageHandler.getInstance(activity)
        .getSelectedProfile();
        String clientVersion = null;
        if (profile != null) {
            clientVersion = (String) profile.getConfigValue("RemoteCustomizationDocumentVersion");
        }
        String documentVersion = RConf.getVersion();
        String clientGraphicsVersion = null;
        if (profile != null) {
            clientGraphicsVersion = (String) profile.getConfigValue("RemoteCustomizationGraphicsVersion");
        }
        String documentGraphicsVersion = RConf.getGraphicsVersion();

        // Saves only when there is a selected profile and a non-null document version that differs
        // from the stored one: with stored 3 and document 4 the profile gets 4, and with stored 4
        // nothing is saved.
        if ((profile != null) && (documentVersion != null) &&
                ((clientVersion == null) ||
                        !clientVersion.equals(documentVersion))) {
            profile.setConfigValue("RemoteCustomizationDocumentVersion", documentVersion);
            AndroidProfileStorageHandler.getInstance(activity).saveProfile(profile);
        }

        // Applies the same check to the graphics version, so a single call can save the profile
        // twice.
        if ((profile != null) &&
                (documentGraphicsVersion != null) &&
                ((clientGraphicsVersion == null) ||
                !clientGraphicsVersion.equals(documentGraphicsVersion))) {
            profile.setConfigValue("RemoteCustomizationGraphicsVersion", documentGraphicsVersion);
            AndroidProfileStorageHandler.getInstance(activity).saveProfile(profile);
        }

        return true;
    }


    private InputStream loadFromPackage(String fileId) {
        return activity.getResources().openRawResource(R.raw.settings);
    }


}
