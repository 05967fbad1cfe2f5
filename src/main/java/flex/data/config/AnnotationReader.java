/*
 * Scans a web application's WEB-INF/lib archives and WEB-INF/classes directory once, in the
 * constructor, building an AnnotationDB index of class-level annotations.
 * getManagedRemoteServiceClasses then looks up that index for the names of classes carrying
 * @ManagedRemoteService, so construction must finish before it is called. The db field is the only
 * state shared between the two. A jar that fails to scan is logged and skipped, while an IO error
 * on the classes path ends the scan and keeps whatever was indexed so far.
 */
package flex.data.config;

import flex.data.annotations.ManagedRemoteService;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.scannotation.AnnotationDB;
import org.scannotation.WarUrlFinder;

/**
 * Reads an annotation database from a ServletContext.
 *
 */
public class AnnotationReader
{
    // Packages scanned for annotations that we ignore, default configured.
    public static final String[] LCDS_IGNORED_PACKAGES =
    {
        "flex.messaging",
        "flex.data",
        "flex.management",
        "org.apache",
        "org.hibernate",
        "org.dom4j",
        "fiber",
        "freemarker",
        "org.jgroups"
    };
    
    private AnnotationDB db;

    public AnnotationReader(ServletContext context, String[] scannedPackages, String[] ignoredPackages)
    {
        Logger log = Log.getLogger("Service.ManagedRemoting.Config");

        // Scan WEB-INF/lib and WEB-INF/classes for annotations
        URL[] jarFiles = WarUrlFinder.findWebInfLibClasspaths(context);
        URL classesPath = WarUrlFinder.findWebInfClassesPath(context);

        /*
         * Scan annotations.
         */
        db = new AnnotationDB();

        // Only a non-empty list replaces the database's scan packages; an empty array leaves them
        // as they are.
        if (scannedPackages.length > 0) db.setScanPackages(scannedPackages);

        if (ignoredPackages.length > 0) db.addIgnoredPackages(ignoredPackages);

        // The built-in ignore list is always added on top of any caller-supplied packages.
        db.addIgnoredPackages(LCDS_IGNORED_PACKAGES);

        // Only class-level annotations are indexed, which is all the lookup below needs.
        db.setScanFieldAnnotations(false);
        db.setScanMethodAnnotations(false);
        db.setScanParameterAnnotations(false);

        try
        {
            long start = System.currentTimeMillis();

            log.info("Starting scan of WEB-INF/lib jars files and WEB-INF/classes...");

            if (Log.isDebug())
            {
                // With a scan list, the log shows the scanned packages; otherwise it shows the
                // ignored ones.
                if (scannedPackages.length > 0)
                {
                    log.info("Packages being scanned: " + Arrays.asList(db.getScanPackages()).toString());
                }
                else
                {
                    log.info("Ignored packages are: " + Arrays.asList(db.getIgnoredPackages()).toString());
                }
            }

            for (URL jarFile : jarFiles)
            {
                // Catching per jar keeps one unreadable archive from stopping the scan of the
                // rest.
                try
                {
                    db.scanArchives(jarFile);
                }
                catch (IOException e)
                {
                    log.warn("Skipping " + jarFile + " in the annotation scan: " + e.getMessage());
                }
            }

            // When no classes path is found, only the jars are scanned.
            if (classesPath != null)
                db.scanArchives(new URL[]{classesPath});

            log.info("Completed annotation scan in " + (System.currentTimeMillis() - start) + " milliseconds.");
        }
        catch (IOException e)
        {
            log.error("IO error occurred while scanning files for annotations: " + e.getMessage(), e);
        }
    }

    /**
     * Gets a set of String class names with @ManagedRemoteService annotations.
     * @return Set of String class names.
     */
    public Set<String> getManagedRemoteServiceClasses()
    {
        // Get configuration settings from @ManagedRemoteService annotations
        Map<String,Set<String>> index = db.getAnnotationIndex();
        Set<String> classNames = index.get(ManagedRemoteService.class.getName());

        // An empty set instead of null when no class has the annotation, so callers can iterate
        // directly.
        return classNames != null ? classNames : Collections.emptySet();
    }
}
