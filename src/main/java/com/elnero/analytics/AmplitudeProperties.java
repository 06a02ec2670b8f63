/*
 * Loads the analytics API key and endpoint URL from a properties resource bundled next to this
 * class and keeps them in one shared instance. getInstance builds that instance lazily: it picks
 * the resource name, loads it, and publishes the instance only if loading succeeds. When the
 * resource is missing or unreadable, the error is logged, null is returned, and the next call
 * tries the load again. getAPIKey and getUrl read fixed keys from the loaded properties.
 */
package com.elnero.analytics;

import com.paterva.elnero.util.ElneroUrl;
import com.paterva.elnero.util.Version;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Exceptions;

public class AmplitudeProperties {

    private static final Logger LOG = Logger.getLogger(AmplitudeProperties.class.getName());
    private static AmplitudeProperties INSTANCE;
    private final Properties props;
    
    private AmplitudeProperties() {
        props = new Properties();
    }
    
    /**
     * Synchronized so that two first callers cannot both load the file and race to publish
     * INSTANCE.
     */
    public final static synchronized AmplitudeProperties getInstance() {
        if (INSTANCE == null) {
            AmplitudeProperties amplitudeProperties = new AmplitudeProperties();
            String amplitudeFileName = "Amplitude.properties";

            // For debugging purposes change the name of the file depending on the environment
            if (Version.getCurrent().isDevBuild()) {
                // The flags are checked in order dev, QA, staging, and the first one that is true
                // decides the name; with none set, a dev build keeps the default file.
                if (ElneroUrl.ELNERO_ID_LICENSE_DEV_ENV_TESTING) {
                    amplitudeFileName = "AmplitudeDev.properties";
                } else if (ElneroUrl.ELNERO_ID_LICENSE_QA_ENV_TESTING) {
                    amplitudeFileName = "AmplitudeQA.properties";
                } else if (ElneroUrl.ELNERO_ID_LICENSE_Staging_ENV_TESTING) {
                    amplitudeFileName = "AmplitudeStaging.properties";
                }
            }
            // Assigns the retrieved properties and binds it to the instance. This should only be done at startup. 
            try(InputStream is = AmplitudeProperties.class.getResourceAsStream(amplitudeFileName)) {
                // The lookup returns null instead of throwing, so the null is turned into a
                // FileNotFoundException to share the logging path below.
                if (is == null) {
                    throw new FileNotFoundException(amplitudeFileName);
                }
                amplitudeProperties.props.load(is);           
                // Assigned only after load completes, so a partly loaded instance is never
                // published.
                INSTANCE = amplitudeProperties;
            } catch (FileNotFoundException ex) {
                LOG.log(Level.FINE, "Cannot open Amplitude properties file", ex);
                Exceptions.printStackTrace(ex);
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Error opening Amplitude properties file", ex);
                Exceptions.printStackTrace(ex);
            }
        }
        return INSTANCE;
    }

    public String getAPIKey() {
        // Returns null when the key is absent from the file.
        return props.getProperty("amplitude.apikey");
    }
    
    public String getUrl() {
        return props.getProperty("amplitude.url");
    }
}
