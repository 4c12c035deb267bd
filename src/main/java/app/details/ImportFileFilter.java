/*
 * Accepts file names for import: ".xml" always, plus ".csv" and ".ged" when isFreeVersion is true.
 * The suffix match is case-sensitive.
 */
package app.details;

import java.io.File;
import java.io.FilenameFilter;

public class ImportFileFilter implements FilenameFilter {

    public ImportFileFilter(ExportSession exportSession) {
    }

    @Override
    public boolean accept(File directory, String name) {
        boolean isXmlFile = name.endsWith(".xml");
        if (AppUtils.isFreeVersion()) {
            isXmlFile = isXmlFile
                || (name.endsWith(".csv") || name.endsWith(".ged"));
        }
        return isXmlFile;
    }
}
